/*
 * Serves map tiles and sea-chart searches from request/response objects. init must run first: it
 * fingerprints the world source files, clears cached tiles when they change, decrypts the render
 * script and style text, and registers a 'gmap' tile source that renders tiles by running an
 * external Python command. It also loads the AVCS catalogue and starts a daemon that re-checks
 * both every 10 seconds. wmtsProcess serves tiles under a semaphore sized to the processor count.
 * wfsProcess and findChartsByRoute read the current catalogue once and turn matching charts into
 * feature maps through testCorrelation, chart2feature and fixedfeature.
 */
package com.solrivex.web.gis

import com.chentai.errors.MyBusError
import com.chentai.gis.GeoUtils
import com.chentai.gis.layer.LayerManager
import com.chentai.gis.layer.Tile
import com.chentai.gis.layer.TileSource
import com.chentai.gis.layer.WmtsTileCapacity
import com.chentai.imageio.ImageUtils
import com.chentai.security.JCECrypto
import com.chentai.security.XXTea
import com.chentai.util.ExecCmd
import com.chentai.util.FileUtils
import com.chentai.util.Functions
import com.solrivex.seachart.AVCSExtractor
import com.solrivex.web.GUtils
import com.vividsolutions.jts.geom.Envelope
import groovy.json.JsonBuilder
import groovy.util.logging.Log4j
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.geotools.geometry.jts.JTS

@Log4j
public class GisProcessor {
	/**
	 * Fallback PNG that getGmapTile returns when no tile image exists; set by init.
	 */
	private def noneTileFile
	/**
	 * Latest extracted catalogue; it is handed back to AVCSExtractor.extract and replaced only
	 * when extraction returns non-null.
	 */
	private def avcsCatalogue

	/**
	 * Caps concurrent GetTile work at the processor count.
	 */
	private final Semaphore processSema = new Semaphore(Runtime.getRuntime().availableProcessors())
	/**
	 * Checks the mask against the chart polygon at every world-wrap offset from wrap900913, or
	 * against each non-null subunit polygon when the chart has none. It returns true on the first
	 * intersection and null (falsy) otherwise, so subunits are never checked for a chart that has
	 * its own polygon.
	 */
	private final testCorrelation = { chart, maskgeo ->
		def wrap = GeoUtils.wrap900913(maskgeo)
		if (chart.polygon) {
			for (w in wrap) {
				// Offset 0 uses the polygon unchanged; other offsets shift a copy, so masks
				// crossing the antimeridian still match.
				def polygon = (w == 0 ? chart.polygon : GeoUtils.translationWrap900913(chart.polygon, w))
				if (!maskgeo.disjoint(polygon)) return true
			}
			return null
		}
		for (su in chart.subunits) {
			if (!su) continue
			for (w in wrap) {
				def polygon = (w == 0 ? su.polygon : GeoUtils.translationWrap900913(su.polygon, w))
				if (!maskgeo.disjoint(polygon)) return true
			}
		}
		return null
	}
	/**
	 * Groovy map plus builds a new map, so the chart's own properties stay unchanged; the feature
	 * id is "AVCS_" followed by the chart id.
	 */
	private final chart2feature = { chart ->
		def prop = chart.getProperties()
		prop += [chartNumber: chart.id, chartTitle: chart.title, chartScale: chart.scale]
		return [id: "AVCS_${chart.id}", type: chart.type, geometry_wkt: chart.polygonWkt, properties: prop]
	}
	/**
	 * Subunit WKT strings 'POLYGON(a)' and 'POLYGON(b)' become 'GEOMETRYCOLLECTION(POLYGON(a),
	 * POLYGON(b))'. A feature that still has no geometry returns null, and every caller drops it.
	 */
	private final fixedfeature = { feature ->
		// 子海图
		if (!feature.geometry_wkt) {
			def subgeo = feature.properties.subunits.collect { it.geometry_wkt }.join(', ')
			if (subgeo) feature.geometry_wkt = "GEOMETRYCOLLECTION(${subgeo})"
		}
		if (!feature.geometry_wkt) return null
		if (!feature.properties.subunits) feature.properties.remove('subunits')
		return feature
	}
	private final getAvcsMeta = { avcs ->
		return [MD_FileId: avcs.fileMDId, MD_DateStamp: avcs.fileMDDateStamp]
	}

	/**
	 * mapDir may be a File or any value whose toString is a path.
	 */
	public def init(mapDir) {
		mapDir = (mapDir instanceof File ? mapDir : new File(mapDir.toString()))

		// 不限制图层的访问与选择
		LayerManager.setLayerAccessTest({ e -> true } as LayerManager.Predicate)
		LayerManager.setLayerSelectTest({ e -> true } as LayerManager.Predicate)

		// Backslash paths are used because tiles are rendered through cmd /c with these
		// directories on Path.
		def mapnikDir = "${mapDir}\\mapnik"
		def pythonDir = "${mapDir}\\python"
		def tilesDir = "${mapDir}/data/tiles"
		noneTileFile = new File(tilesDir, 'none.png')

		def worldtagstring = null
		// Length and CRC32 of both source files; the result is kept in worldtagstring, which also
		// becomes the first decryption key.
		def worldtag = { // 地图源数据变化时需要重新渲染地图
			def mapsrc_file = new File(mapDir, 'data/world/worldogr.sqlite')
			def str = "${mapsrc_file.length()} - ${FileUtils.getFileCRC32(mapsrc_file)}"
			mapsrc_file = new File(mapDir, 'data/world/ocean.tif')
			str += "\n${mapsrc_file.length()} - ${FileUtils.getFileCRC32(mapsrc_file)}"
			return (worldtagstring = str)
		}
		def postmark_file = new File(tilesDir, 'postmark') // 记录地图源数据的摘要
		// Compares the MD5 of the fingerprint with the stored postmark. On a mismatch or missing
		// postmark it stores the new digest, deletes every tile subdirectory (files such as
		// none.png stay) and returns true; otherwise it returns null.
		def updatetiles = {
			def old_text = null
			if (postmark_file.exists()) old_text = postmark_file.text
			worldtag()
			def strmd5 = Functions.str2md5(worldtagstring)
			if (old_text && (old_text == strmd5)) {
			} else { // 删除所有旧地图文件
				postmark_file.text = strmd5
				new File(tilesDir).eachDir { it.deleteDir() }
				return true
			}
		}
		// Must precede decodenik4, which needs worldtagstring.
		updatetiles()

		def nik4_text = null, conf_text = null
		// The first call always decrypts. Later calls decrypt only when updatetiles reports a
		// change, and they first set both texts to 'fake'; the texts stay 'fake' if decryption
		// throws.
		def decodenik4 = {
			if (nik4_text) {
				if (!updatetiles()) return
				nik4_text = conf_text = 'fake'
			}
			try {
			 	def key0 = '1234567'.bytes
				def key = worldtagstring.getBytes('utf-8')
				def crypto = new JCECrypto('DES')
				byte[] buf = new byte[512]
				def baos = new ByteArrayOutputStream()
				def dos = new DataOutputStream(baos)
				// Each record is an int length and that many bytes, ended by -1. Every block is
				// DES-decoded with the current key, and then the keys roll: the new key is
				// XXTea.encrypt(key, key0) and the old key becomes key0. Blocks must fit the
				// 512-byte buffer.
				new File(mapDir, 'data/world/render').withInputStream {
					def dis = new DataInputStream(it)
					while (true) {
						def l = dis.readInt()
						if (l == -1) break
						dis.read(buf, 0, l)
						def out = crypto.decode(buf, 0, l, key)
						dos.write(out, 0, out.length)
						def t = XXTea.encrypt(key, key0)
						key0 = key; key = t
					}
				}
				dos.close()
				def text = baos.toString('utf-8')
		
				// The first line, after its two leading characters, holds comma-separated
				// integers. head[0] is the script length: with head[0] = 120, the script is the
				// first 120 characters, one character is skipped, and the rest is the config
				// template with iconsdir and mapdir filled in.
				def pos = text.indexOf('\n')
				def head = text.substring(2, pos)
				text = text.substring(pos + 1)
				head = head.split(',').collect{it.toInteger()}
				
				nik4_text = text.substring(0, head[0])
				conf_text = Functions.parseGString(text.substring(head[0] + 1), ['iconsdir': "${mapDir}/data/world/icons", 'mapdir': "${mapDir}"])
				return conf_text
			} catch (Throwable t) {
				log.fatal 'Dec render error', t
			}
		}
		decodenik4()

		// Writes fresh temp files for each render; buildTileImage deletes them afterwards.
		def getnik4files = {
			def nik4_file = File.createTempFile('rnd_', null)
			nik4_file.setText(nik4_text, 'utf-8')
			def conf_file = File.createTempFile('rnd_', null)
			conf_file.setText(conf_text, 'utf-8')
			return [nik4_file, conf_file]
		}
		def nik4_env = ['Path': "${pythonDir};${mapnikDir}\\lib", 'PYTHONPATH': "${mapnikDir}\\python\\2.7\\site-packages", 'PROJ_LIB': "${mapnikDir}\\share\\proj"]

		LayerManager.addLayer('gmap', 'gmap', '', new TileSource(new File(tilesDir)) {
			void buildTileImage(Tile tile, File target) {
				if (!target.parentFile.exists()) target.parentFile.mkdirs()
				def envelope, split = false
				// When getMetaTiles returns a grid, the envelope spanning its corner tiles is
				// rendered once at three times the tile height and then cut, keeping piece [1][1].
				// This is the centre only for a 3×3 grid.
				def metatiles = tile.getMetaTiles(3)
				if (metatiles) {
					def e1 = metatiles[0][0].envelope
					def e2 = metatiles[-1][-1].envelope
					envelope = new Envelope(Math.min(e1.minX, e2.minX), Math.max(e1.maxX, e2.maxX), Math.min(e1.minY, e2.minY), Math.max(e1.maxY, e2.maxY))
					split = true
				} else {
					envelope = tile.envelope
				}

				// The envelope is unwrapped and converted to lon/lat. Invalid coordinates skip
				// rendering, and no target file is written.
				envelope = GeoUtils.nowrap900913(envelope); envelope = GeoUtils.transform900913toLL(envelope)
				if (Functions.hasInvalidDouble(envelope.minX, envelope.minY, envelope.maxX, envelope.maxY)) return

				// Trace: minX -170 with maxX 180 becomes -180..-170; minX -180 with maxX 170
				// becomes 170..180.
				if (envelope.maxX == 180.0) { // 跨180度经线
					if (envelope.minX < 0) envelope = new Envelope(-180.0, envelope.minX, envelope.minY, envelope.maxY)
				} else if ((envelope.minX == -180.0) && (envelope.maxX > 0)) {
					envelope = new Envelope(envelope.maxX, 180.0, envelope.minY, envelope.maxY)
				}

				def size_h, outfile
				if (split) {
					size_h = tile.height * 3
					outfile = File.createTempFile('tmp_', '.png')
				} else {
					size_h = tile.height
					outfile = target
				}

				def nik4files = getnik4files()
				try {
					def bbox = Functions.scaleDoubleStringList(7, envelope.minX, envelope.minY, envelope.maxX, envelope.maxY).join(' ')
					def cmd = "cmd /c python ${nik4files[0]} --size-px 0 ${size_h} --bbox ${bbox} ${nik4files[1]} ${outfile}"
					List outmsg = []
					// A nonzero exit throws with the collected output, unless the texts are
					// 'fake'.
					if ((ExecCmd.exec(cmd, {outmsg << it}, nik4_env) != 0) && (nik4_text != 'fake')) {
						throw new RuntimeException("Build tile image error" + (outmsg ? '\n' + outmsg.join('') : ''))
					} 
					
					if (split) {
						// Every split piece is deleted after the centre piece is copied.
						def files = ImageUtils.splitTiles(outfile, 0, tile.width, tile.height)
						FileUtils.copyFile(files[1][1], target)
						files*.collect { it.delete() }
					}
				} finally {
					// The temp inputs and the strip are deleted even when rendering fails.
					nik4files*.delete()
					if (split) outfile.delete()
				}
			}
		}, new WmtsTileCapacity(256, 256))

		// A null extraction leaves the previous catalogue in place.
		def load_seachart = {
			def ticks = System.currentTimeMillis()
			def avcs = AVCSExtractor.extract("${mapDir}/data/seachart/avcs_catalogue.xml", avcsCatalogue)
			if (avcs) {
				avcsCatalogue = avcs
				log.info "Loaded AVCS(Id=${avcsCatalogue.fileMDId}, date=${avcsCatalogue.fileMDDateStamp}) count=${avcs.unitOfSale.size()}, elapsed time=${Functions.humanreadableTimeInterval(System.currentTimeMillis() - ticks)}"
			}
		}
		load_seachart()

		// Errors are logged and the loop continues, so one bad reload does not stop later scans.
		Thread.startDaemon('seachart_load_daemon') { // 海图监视线程
			while (true) {
				Thread.sleep(10 * 1000) // 10秒扫描一次
				try {
					decodenik4()
					load_seachart()
				} catch (e) {
					log.error "Load seachart error", e
				}
			}
		}
	}

	public def wmtsProcess(request, response) {
		def params = getParams(request)
		def req = params.Request
		switch (req) {
		case 'GetTile':
			// Waits up to 30 seconds and releases only after a successful acquire.
			if (!processSema.tryAcquire(30, TimeUnit.SECONDS)) throw new IllegalStateException('地图系统忙')
			try { return GetTile(params, response) } finally { processSema.release() }
		case 'GetCapabilities': return GetCapabilities(response)
		default: throw new IllegalArgumentException("Unknow params=${params}")
		}
	}

	public def wfsProcess(request, response) {
		def params = getParams(request)
		// bbox "minX,minY,maxX,maxY" is reordered into Envelope(minX, maxX, minY, maxY); a missing
		// bbox or fewer than four values throws.
		def getParamsBBoxEnvelope = {
			if (!params.bbox) throw new IllegalArgumentException()
			def bbox = params.bbox.split(',')
			if (bbox.length < 4) throw new IllegalArgumentException()
			return new Envelope(Double.parseDouble(bbox[0].trim()), Double.parseDouble(bbox[2].trim()), Double.parseDouble(bbox[1].trim()), Double.parseDouble(bbox[3].trim()))
		}
		
		def avcs = this.avcsCatalogue
		// Keys look like "AVCS Folio Transit". Features are merged by chart id, so a chart matched
		// under several subtypes yields one feature holding the WKT-bearing subunits of each
		// matched type. Without subTypeNames the result is empty.
		def searchchartsByType = { condgeo -> // 根据查找条件，在指定范围内找出海图
			def typename = params.typeNames // 'Folio'
			Map ret = [:]
			for (sub in params.subTypeNames?.split(',')) {
				def type = "AVCS ${typename} ${sub.trim()}"
				def l = avcs.unitsByType[type]
				l?.each { chart ->
					if (testCorrelation(chart, condgeo)) {
						def f = ret[chart.id]
						if (!f) {
							f = chart2feature(chart)
							f.properties.subunits = []
							ret[chart.id] = f
						}
						f.properties.subunits += chart.subunits.findAll { (it.type == type) && it.polygonWkt }.collect { chart2feature(it) }
					}
				}
			}
			return ret.values().collect { fixedfeature(it) }.findAll { it } // 清除空集合
		}
		switch (params.Request) {
		case 'GetFeature': // 视窗范围内的海图(根据类型分类显示)
			// 参数: bbox=113.74383498884133,22.009800673947203,115.39420244794201,23.458523254807364
			def bbox = JTS.toGeometry(getParamsBBoxEnvelope())
			return responseCtx(response, [meta: getAvcsMeta(avcs), charts: searchchartsByType(bbox)])

		case 'routeCoverage': // 航线经过的范围（显示所需验证的海图）
			// 参数: routepath (WKT)
			def routepath = GeoUtils.readWkt(params.routepath)
			// When ll is set, the route is treated as lon/lat and converted in place, since the
			// return value is ignored.
			if (params.ll) GeoUtils.transformLLto900913(routepath)
			def routeCharts = null
			if (params.typeNames) { // 指定了类型
				routeCharts = searchchartsByType(routepath)
			} else {
				routeCharts = []
				// Without typeNames, every intersecting unit of sale is returned with all of its
				// subunits.
				avcs.unitOfSale.values().each { chart ->
					if (testCorrelation(chart, routepath)) {
						def f = chart2feature(chart)
						f.properties.subunits = chart.subunits.collect { chart2feature(it) }
						f = fixedfeature(f)
						if (f) routeCharts << f
					}
				}
			}
			return responseCtx(response, [AVCS: [meta: getAvcsMeta(avcs), charts: routeCharts]])

		case 'getTypeNames': // 目前能提供的类型
			// 参数: 无
			return responseCtx(response, [[name: 'AVCS',
				typelist: [
					[name: 'Folio', values: ['Transit', 'Regional', 'Port']],
					[name: 'Units', values: ['Overview', 'General', 'Coastal', 'Approach', 'Harbour', 'Berthing']],
				]
			]])

		case 'find': // 海图查找
			// 参数: cond
			def cond = GUtils.str2json(params.cond)
			// chartNumber and chartTitle may each be a string or a list and become trimmed
			// lowercase lists. A chart passes when any value is a substring of its field, and both
			// fields must pass when both are given; for example, ' 12 ' matches ids containing
			// "12" in any case.
			if (!cond || (!cond.chartNumber && !cond.chartTitle)) throw new MyBusError('请输入查找条件')
			// 统一条件值的格式
			if (cond.chartNumber) {
				if (cond.chartNumber instanceof String) cond.chartNumber = [cond.chartNumber]
				cond.chartNumber = cond.chartNumber.collect { it.trim().toLowerCase() }
			}
			if (cond.chartTitle) {
				if (cond.chartTitle instanceof String) cond.chartTitle = [cond.chartTitle]
				cond.chartTitle = cond.chartTitle.collect { it.trim().toLowerCase() }
			}
			def charts = []
			avcs.unitOfSale.values().each { chart ->
				if (cond.chartNumber) {
					def id = chart.id.toLowerCase()
					if (!cond.chartNumber.find{id.indexOf(it) != -1}) return
				}
				if (cond.chartTitle) {
					def title = chart.title.toLowerCase()
					if (!cond.chartTitle.find{title.indexOf(it) != -1}) return
				}
				def f = chart2feature(chart)
				f.properties.subunits = chart.subunits.collect { chart2feature(it) }
				f = fixedfeature(f)
				if (f) charts << f
			}
			return responseCtx(response, [meta: getAvcsMeta(avcs), charts: charts])

		default: throw new IllegalArgumentException("Unknow params.Request=${params.Request}")
		}
	}

	/**
	 * [[114.1,22.3],[114.5,22.2]] becomes 'LINESTRING(114.1 22.3,114.5 22.2)', which is converted
	 * to 900913. Geometry WKT is removed from each returned chart and its subunits.
	 */
	public Map findChartsByRoute(xyslist) { // 航线经过的范围（显示所需验证的海图）
		List xys = []; xyslist.each { xys << "${it[0]} ${it[1]}" }
		def routepath = GeoUtils.readWkt('LINESTRING(' + xys.join(',') + ')')
		GeoUtils.transformLLto900913(routepath)
		def avcs = this.avcsCatalogue
		List charts = []
		avcs.unitOfSale.values().each { chart ->
			if (testCorrelation(chart, routepath)) {
				def f = chart2feature(chart)
				f.properties.subunits = chart.subunits.collect { chart2feature(it) }
				f = fixedfeature(f)
				if (f) {
					f.remove('geometry_wkt')
					f.properties.subunits?.each { it.remove('geometry_wkt') }
					charts << f
				}
			}
		}
		return [meta: getAvcsMeta(avcs), charts: charts]
	}

	private def getParams(request) {
		Map params = [:]
		// getParameter yields one value per name, so repeated parameters keep only the first.
		request.parameterNames.each { params[it] = request.getParameter(it) }
		return params
	}
	private def GetTile(params, response) {
		def layer = params.layer
		def zoom = params.TileMatrix
		def row = params.TileRow.toInteger()
		def col = params.TileCol.toInteger()
		// The zoom is the text after the last colon, so "EPSG:900913:5" gives 5.
		zoom = zoom.substring(zoom.lastIndexOf(':') + 1).toInteger()
		def image = getGmapTile(layer, zoom, row, col)
		def input = image.newInputStream()
		try {
			response.setContentType('image/png')
			// An IOException while copying is swallowed and the method returns null.
			return response.outputStream << input
		} catch (java.io.IOException e) {
		} finally {
			input.close()
		}
	}
	private def GetCapabilities(response) {
		return response.outputStream.print(LayerManager.tileCapabilities)
	}
	/**
	 * Returns the first existing image among the found tiles, or none.png; any layer other than
	 * 'gmap' always gets none.png.
	 */
	private def getGmapTile(layer, zoom, row, col) {
		def tiles = []
		if (layer == 'gmap') {
			tiles = LayerManager.findAllTiles('gmap', zoom, row, col)
		}
		def images = []
		for (Tile tile in tiles) {
			def img = tile.getImageFile()
			if (img.exists()) images << img
		}
		return (images ? images[0] : noneTileFile)
	}

	/**
	 * Every JSON reply is wrapped as {RC: 0, ctx: ...}.
	 */
	private void responseCtx(response, ctx) {
		def str = new JsonBuilder([RC: 0, ctx: ctx]).toString()
		response.outputStream.print(str)
	}
}
