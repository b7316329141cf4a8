/*
 * Static helpers for a web layer: JSON conversion with JsonSlurper and JsonBuilder, a {RC, ctx}
 * response envelope that a controller renders, paging of result lists, an extension-to-MIME-type
 * table, and discovery of log directories. Each ui*Ret method renders the text that the matching
 * uiStr* method builds. The paging path runs from uiPageRet through uiStrPageRet and
 * uiStrPageRecord to uiStrRet and finally json2str. The shared state is appconfig, which must hold
 * the configuration before getConfLogDirMap first runs, and the log-directory map that this method
 * builds once and then caches. splitFilePath and expandStr are standalone string helpers;
 * splitFilePath is also used while the log map is built.
 */
package com.solrivex.web

/**
 * GroovyUtils shared amongst public/protected class methods.
 */
class GUtils {

  /**
   * parse a string to json object
   * @param str the input string
   * @return new created json object
   */
  static def str2json(String str) {
    // Groovy truth sends both null and the empty string here, so neither one reaches the parser.
    if(!str){
      return null
    }
    groovy.json.JsonSlurper jsonSlurper = new groovy.json.JsonSlurper()
    // Gives a Map for a JSON object or a List for a JSON array; malformed text makes parseText
    // throw rather than return null.
    return jsonSlurper.parseText(str)
  }
  
  /**
   * serialize a object to json string
   * @param o the input object, only support map
   * @return new created json string
   */
  static def json2str(def o) {
    // Only null passes through as null; every other non-Map value, lists included, is rejected
    // below.
    if(o==null){
      return null
    }
    if(o instanceof Map){
      // Every uiStr* method ends here, so every rendered response is pretty-printed with line
      // breaks and indentation.
      return new groovy.json.JsonBuilder(o).toPrettyString()
    }else{
      throw new IllegalArgumentException()
    }
  }

  /**
   * Application configuration that getConfLogDirMap reads for the keys logdirs, logFile and
   * webServerHome; it is dereferenced without a null check, so it must be assigned before that
   * method first runs.
   */
  static Map appconfig

  /**
   * list files of a directory (non-recursive)
   * @param dir directory
   * @param fnRegularExpr regular expression the file names must match, default pass all files
   * @return list of selected files in directory
   */
  static def listDirFiles(def dir,String fnRegularExpr=null){
    // Anything that is not a File is cast to String and treated as a path.
    File fdir=(dir instanceof File)?dir:(new File((String)dir))
    // A missing directory gives an empty list rather than an error.
    if(!fdir.exists()){
      return []
    }
    // ==~ must match the whole file name, so ".*" is the pass-all default; a pattern such as log
    // would match only a file named exactly log.
    if(fnRegularExpr==null || fnRegularExpr.isEmpty()){
      fnRegularExpr=".*"
    }
    // The map literal coerced to FileFilter keeps only regular files, so subdirectories are never
    // returned and the search never descends into them.
    return fdir.listFiles([
      accept:{File f-> return (f.isFile() && f.getName() ==~ fnRegularExpr) }
    ] as FileFilter).toList()
  }
  
  /**
   * convert request process result (single object) to json string
   * @param code return code, 0 indicate success
   * @param obj single object or list, the normal return value
   * @param gridopt option filed while obj is list
   * @return json string
   */
  static String uiStrRet(def code,def obj,def gridopt=null){
    // Every response uses this envelope: RC carries the status code and ctx carries the payload.
    def ret=["RC":code,"ctx":obj]
    // Arrays are not Collections, so an array payload, such as the one uiStrBindingError passes,
    // is never reshaped into grid form.
    if(obj instanceof Collection){
      if(gridopt==null){
        return json2str(ret)
      }

      /* trans list to grid format json */
      Map gridopts=gridopt
      def ctx=[:]
      // Elvis falls back on zero as well as on null, so page 0 becomes 1, total 0 becomes 1 and
      // records 0 becomes the list size; an empty page from uiStrPageRecord therefore reports
      // total 1 and records 0.
      ctx.page  = gridopts?.get("page") ?: 1
      ctx.total = gridopts?.get("total") ?: 1
      ctx.records= gridopts?.get("records") ?: obj.size()
      ctx.rows=obj
      // The plain list in ctx is replaced by a map that holds page, total, records and rows.
      ret.ctx=ctx
    }
    return json2str(ret)
  }
  
  /**
   * render code 0 with result for ajax request
   * @param controller web controller
   * @param obj single object or list, the normal return value
   * @param gridopt option filed while obj is list
   */
  static void uiOkRet(def controller,def obj,def gridopt=null){
    uiRet(controller,0,obj,gridopt)
  }
  
  /**
   * render code 0 (succ) for ajax request
   * @param controller web controller
   */
  static void uiOkRet(def controller) {
    // The literal string OK becomes the ctx payload, sent with RC 0.
    uiRet(controller,0,"OK")
  } 

  /**
   * render result for ajax request
   * @param controller web controller
   * @param code return code, 0 indicate success
   * @param obj single object or list, the normal return value
   * @param gridopt option filed while obj is list
   */
  static void uiRet(def controller,def code,def obj,def gridopt=null){
    // Renders through the controller's render method with named arguments, sending the JSON text
    // as UTF-8 with the application/json content type.
    controller.render(text: uiStrRet(code,obj,gridopt),contentType:"application/json",encoding:"UTF-8")
  }
  
  /**
   * convert paged result (multi object) to json string
   * @param list result set
   * @param perpagenum max num of record per page
   * @param page current page number
   * @param tranRow the closure to compute each object to generate row
   * @return json string
   */
  static String uiStrPageRecord(def list,int perpagenum,int page,Closure tranRow){
    // reccount counts kept rows across the whole list, not only the requested page, so it ends up
    // as the records total.
    int reccount = 0
    // Index of the first kept row on the requested page; with perpagenum 10 and page 3 it is 20.
    int startidx = (page-1)*perpagenum
    def rows=[]
    // Every element is transformed even when it falls outside the page, because the full count is
    // needed.
    for(def node in list){
      def row=null
      if(tranRow!=null){
        row=tranRow(node)
      }else{
        row=node
      }
      // A null from tranRow drops the element entirely: it neither appears in rows nor counts
      // toward reccount, so tranRow can act as a filter.
      if(row==null){
        continue
      }
      // A negative perpagenum takes every row. Otherwise rows are taken from startidx on until the
      // page is full, so the example above collects kept rows 20 to 29.
      if(perpagenum<0 || (reccount>=startidx && rows.size()<perpagenum)){
        rows<<row
      }
      ++reccount
    }

    def pp=[:]
    pp.records=reccount
    pp.total=0
    if(reccount>0 && perpagenum>0){
      // Groovy int division yields a decimal, so the cast truncates: 25 rows at 10 per page give 2
      // here. A negative perpagenum keeps total 0, shown as the single page 1.
      pp.total=(int)(reccount/perpagenum)
    }
    // A remainder adds the partial last page, so 25 rows give 3 pages; a perpagenum of zero or
    // less has no remainder.
    if(perpagenum>0 && reccount%perpagenum){
      pp.total=pp.total+1
    }
    pp.page = page

    // Passing pp as gridopt makes uiStrRet emit the grid form with these counts and the sliced
    // rows.
    return uiStrRet(0,rows,pp)
  }

  /**
   * render paged result for ajax request
   * @param controller web controller
   * @param list result set
   * @param perpagenum max num of record per page
   * @param page current page number
   * @param tranRow the closure to compute each object to generate row
   */
  static void uiPageRet(def controller,def list,int perpagenum,int page,Closure tranRow){
    // Renders the same way as uiRet, but the body comes from the paging path.
    controller.render(text: uiStrPageRecord(list,perpagenum,page,tranRow),contentType:"application/json",encoding:"UTF-8")
  }

  /**
   * convert paged result (multi object) to josn string
   * @param list result set
   * @param params parameters from client
   * @param tranRow the closure to compute each object to generate row
   * @return json string
   */
  static String uiStrPageRet(def list,Map<String,String> params,Closure tranRow=null){
    // Client parameters arrive as strings, and a missing or empty page means page 1; params
    // ["page":"2","rows":"15"] select kept rows 15 to 29.
    int page = params.get("page")?params.get("page").toInteger():1
    // Without rows, perpagenum is -1 and uiStrPageRecord returns every row on one page; a
    // non-numeric value makes toInteger throw.
    int perpagenum = params.get("rows")?params.get("rows").toInteger():-1
    return uiStrPageRecord(list,perpagenum,page,tranRow)
  }

  /**
   * render paged result for ajax request
   * @param controller web controller
   * @param list result set
   * @param params parameters from client
   * @param tranRow the closure to compute each object to generate row
   */
  static void uiPageRet(def controller,def list,def params,def tranRow=null){
    // This untyped overload accepts any params and tranRow, but they must still fit the Map and
    // Closure parameters of uiStrPageRet when passed on.
    controller.render(text: uiStrPageRet(list,params,tranRow),contentType:"application/json",encoding:"UTF-8")
  }

  /**
   * convert validate error to json string
   * @param errors error object
   * @return json string
   */
  static String uiStrBindingError(def errors){
    def ret = [errors]
    // The error object is wrapped in a one-element array, so ctx serializes as a JSON array that
    // holds it, sent under RC 2 instead of the success code 0.
    return uiStrRet(2,ret.toArray(),null)
  }

  /**
   * render validate error for ajax request
   * @param controller web controller
   * @param errors error object
   */
  static void uiBindingError(def controller,def errors){
    controller.render(text:uiStrBindingError(errors), contentType:"application/json",encoding:"UTF-8")
  }

  /**
   * Maps lowercase file extensions without a leading dot to MIME types; lookup is case-sensitive,
   * so JPG finds nothing unless the caller lowercases it first.
   */
  public static final Map MIME_TYPE_MAP = [
  "3gp"	:	"video/3gpp",
  "aab"	:	"application/x-authoware-bin",
  "aam"	:	"application/x-authoware-map",
  "aas"	:	"application/x-authoware-seg",
  "ai"	:	"application/postscript",
  "aif"	:	"audio/x-aiff",
  "aifc"	:	"audio/x-aiff",
  "aiff"	:	"audio/x-aiff",
  "als"	:	"audio/X-Alpha5",
  "amc"	:	"application/x-mpeg",
  "ani"	:	"application/octet-stream",
  "asc"	:	"text/plain",
  "asd"	:	"application/astound",
  "asf"	:	"video/x-ms-asf",
  "asn"	:	"application/astound",
  "asp"	:	"application/x-asap",
  "asx"	:	"video/x-ms-asf",
  "au"	:	"audio/basic",
  "avb"	:	"application/octet-stream",
  "avi"	:	"video/x-msvideo",
  "awb"	:	"audio/amr-wb",
  "bcpio"	:	"application/x-bcpio",
  "bin"	:	"application/octet-stream",
  "bld"	:	"application/bld",
  "bld2"	:	"application/bld2",
  "bmp"	:	"application/x-MS-bmp",
  "bpk"	:	"application/octet-stream",
  "bz2"	:	"application/x-bzip2",
  "cal"	:	"image/x-cals",
  "ccn"	:	"application/x-cnc",
  "cco"	:	"application/x-cocoa",
  "cdf"	:	"application/x-netcdf",
  "cgi"	:	"magnus-internal/cgi",
  "chat"	:	"application/x-chat",
  "class"	:	"application/octet-stream",
  "clp"	:	"application/x-msclip",
  "cmx"	:	"application/x-cmx",
  "co"	:	"application/x-cult3d-object",
  "cod"	:	"image/cis-cod",
  "cpio"	:	"application/x-cpio",
  "cpt"	:	"application/mac-compactpro",
  "crd"	:	"application/x-mscardfile",
  "csh"	:	"application/x-csh",
  "csm"	:	"chemical/x-csml",
  "csml"	:	"chemical/x-csml",
  "css"	:	"text/css",
  "cur"	:	"application/octet-stream",
  "dcm"	:	"x-lml/x-evm",
  "dcr"	:	"application/x-director",
  "dcx"	:	"image/x-dcx",
  "dhtml"	:	"text/html",
  "dir"	:	"application/x-director",
  "dll"	:	"application/octet-stream",
  "dmg"	:	"application/octet-stream",
  "dms"	:	"application/octet-stream",
  "doc"	:	"application/msword",
  "docx"	:	"application/msword",
  "dot"	:	"application/x-dot",
  "dvi"	:	"application/x-dvi",
  "dwf"	:	"drawing/x-dwf",
  "dwg"	:	"application/x-autocad",
  "dxf"	:	"application/x-autocad",
  "dxr"	:	"application/x-director",
  "ebk"	:	"application/x-expandedbook",
  "emb"	:	"chemical/x-embl-dl-nucleotide",
  "embl"	:	"chemical/x-embl-dl-nucleotide",
  "eps"	:	"application/postscript",
  "eri"	:	"image/x-eri",
  "es"	:	"audio/echospeech",
  "esl"	:	"audio/echospeech",
  "etc"	:	"application/x-earthtime",
  "etx"	:	"text/x-setext",
  "evm"	:	"x-lml/x-evm",
  "evy"	:	"application/x-envoy",
  "exe"	:	"application/octet-stream",
  "fh4"	:	"image/x-freehand",
  "fh5"	:	"image/x-freehand",
  "fhc"	:	"image/x-freehand",
  "fif"	:	"image/fif",
  "fm"	:	"application/x-maker",
  "fpx"	:	"image/x-fpx",
  "fvi"	:	"video/isivideo",
  "gau"	:	"chemical/x-gaussian-input",
  "gca"	:	"application/x-gca-compressed",
  "gdb"	:	"x-lml/x-gdb",
  "gif"	:	"image/gif",
  "gps"	:	"application/x-gps",
  "gtar"	:	"application/x-gtar",
  "gz"	:	"application/x-gzip",
  "hdf"	:	"application/x-hdf",
  "hdm"	:	"text/x-hdml",
  "hdml"	:	"text/x-hdml",
  "hlp"	:	"application/winhlp",
  "hqx"	:	"application/mac-binhex40",
  "htm"	:	"text/html",
  "html"	:	"text/html",
  "hts"	:	"text/html",
  "ice"	:	"x-conference/x-cooltalk",
  "ico"	:	"application/octet-stream",
  "ief"	:	"image/ief",
  "ifm"	:	"image/gif",
  "ifs"	:	"image/ifs",
  "imy"	:	"audio/melody",
  "ins"	:	"application/x-NET-Install",
  "ips"	:	"application/x-ipscript",
  "ipx"	:	"application/x-ipix",
  "it"	:	"audio/x-mod",
  "itz"	:	"audio/x-mod",
  "ivr"	:	"i-world/i-vrml",
  "j2k"	:	"image/j2k",
  "jad"	:	"text/vnd.sun.j2me.app-descriptor",
  "jam"	:	"application/x-jam",
  "jar"	:	"application/java-archive",
  "jnlp"	:	"application/x-java-jnlp-file",
  "jpe"	:	"image/jpeg",
  "jpeg"	:	"image/jpeg",
  "jpg"	:	"image/jpeg",
  "jpz"	:	"image/jpeg",
  "js"	:	"application/x-javascript",
  "jwc"	:	"application/jwc",
  "kjx"	:	"application/x-kjx",
  "lak"	:	"x-lml/x-lak",
  "latex"	:	"application/x-latex",
  "lcc"	:	"application/fastman",
  "lcl"	:	"application/x-digitalloca",
  "lcr"	:	"application/x-digitalloca",
  "lgh"	:	"application/lgh",
  "lha"	:	"application/octet-stream",
  "lml"	:	"x-lml/x-lml",
  "lmlpack"	:	"x-lml/x-lmlpack",
  "lsf"	:	"video/x-ms-asf",
  "lsx"	:	"video/x-ms-asf",
  "lzh"	:	"application/x-lzh",
  "m13"	:	"application/x-msmediaview",
  "m14"	:	"application/x-msmediaview",
  "m15"	:	"audio/x-mod",
  "m3u"	:	"audio/x-mpegurl",
  "m3url"	:	"audio/x-mpegurl",
  "ma1"	:	"audio/ma1",
  "ma2"	:	"audio/ma2",
  "ma3"	:	"audio/ma3",
  "ma5"	:	"audio/ma5",
  "man"	:	"application/x-troff-man",
  "map"	:	"magnus-internal/imagemap",
  "mbd"	:	"application/mbedlet",
  "mct"	:	"application/x-mascot",
  "mdb"	:	"application/x-msaccess",
  "mdz"	:	"audio/x-mod",
  "me"	:	"application/x-troff-me",
  "mel"	:	"text/x-vmel",
  "mi"	:	"application/x-mif",
  "mid"	:	"audio/midi",
  "midi"	:	"audio/midi",
  "mif"	:	"application/x-mif",
  "mil"	:	"image/x-cals",
  "mio"	:	"audio/x-mio",
  "mmf"	:	"application/x-skt-lbs",
  "mng"	:	"video/x-mng",
  "mny"	:	"application/x-msmoney",
  "moc"	:	"application/x-mocha",
  "mocha"	:	"application/x-mocha",
  "mod"	:	"audio/x-mod",
  "mof"	:	"application/x-yumekara",
  "mol"	:	"chemical/x-mdl-molfile",
  "mop"	:	"chemical/x-mopac-input",
  "mov"	:	"video/quicktime",
  "movie"	:	"video/x-sgi-movie",
  "mp2"	:	"audio/x-mpeg",
  "mp3"	:	"audio/x-mpeg",
  "mp4"	:	"video/mp4",
  "mpc"	:	"application/vnd.mpohun.certificate",
  "mpe"	:	"video/mpeg",
  "mpeg"	:	"video/mpeg",
  "mpg"	:	"video/mpeg",
  "mpg4"	:	"video/mp4",
  "mpga"	:	"audio/mpeg",
  "mpn"	:	"application/vnd.mophun.application",
  "mpp"	:	"application/vnd.ms-project",
  "mps"	:	"application/x-mapserver",
  "mrl"	:	"text/x-mrml",
  "mrm"	:	"application/x-mrm",
  "ms"	:	"application/x-troff-ms",
  "mts"	:	"application/metastream",
  "mtx"	:	"application/metastream",
  "mtz"	:	"application/metastream",
  "mzv"	:	"application/metastream",
  "nar"	:	"application/zip",
  "nbmp"	:	"image/nbmp",
  "nc"	:	"application/x-netcdf",
  "ndb"	:	"x-lml/x-ndb",
  "ndwn"	:	"application/ndwn",
  "nif"	:	"application/x-nif",
  "nmz"	:	"application/x-scream",
  "nokia-op-logo"	:	"image/vnd.nok-oplogo-color",
  "npx"	:	"application/x-netfpx",
  "nsnd"	:	"audio/nsnd",
  "nva"	:	"application/x-neva1",
  "oda"	:	"application/oda",
  "oom"	:	"application/x-AtlasMate-Plugin",
  "pac"	:	"audio/x-pac",
  "pae"	:	"audio/x-epac",
  "pan"	:	"application/x-pan",
  "pbm"	:	"image/x-portable-bitmap",
  "pcx"	:	"image/x-pcx",
  "pda"	:	"image/x-pda",
  "pdb"	:	"chemical/x-pdb",
  "pdf"	:	"application/pdf",
  "pfr"	:	"application/font-tdpfr",
  "pgm"	:	"image/x-portable-graymap",
  "pict"	:	"image/x-pict",
  "pm"	:	"application/x-perl",
  "pmd"	:	"application/x-pmd",
  "png"	:	"image/png",
  "pnm"	:	"image/x-portable-anymap",
  "pnz"	:	"image/png",
  "pot"	:	"application/vnd.ms-powerpoint",
  "ppm"	:	"image/x-portable-pixmap",
  "pps"	:	"application/vnd.ms-powerpoint",
  "ppt"	:	"application/vnd.ms-powerpoint",
  "pqf"	:	"application/x-cprplayer",
  "pqi"	:	"application/cprplayer",
  "prc"	:	"application/x-prc",
  "proxy"	:	"application/x-ns-proxy-autoconfig",
  "ps"	:	"application/postscript",
  "ptlk"	:	"application/listenup",
  "pub"	:	"application/x-mspublisher",
  "pvx"	:	"video/x-pv-pvx",
  "qcp"	:	"audio/vnd.qcelp",
  "qt"	:	"video/quicktime",
  "qti"	:	"image/x-quicktime",
  "qtif"	:	"image/x-quicktime",
  "r3t"	:	"text/vnd.rn-realtext3d",
  "ra"	:	"audio/x-pn-realaudio",
  "ram"	:	"audio/x-pn-realaudio",
  "rar"	:	"application/x-rar-compressed",
  "ras"	:	"image/x-cmu-raster",
  "rdf"	:	"application/rdf+xml",
  "rf"	:	"image/vnd.rn-realflash",
  "rgb"	:	"image/x-rgb",
  "rlf"	:	"application/x-richlink",
  "rm"	:	"audio/x-pn-realaudio",
  "rmf"	:	"audio/x-rmf",
  "rmm"	:	"audio/x-pn-realaudio",
  "rmvb"	:	"audio/x-pn-realaudio",
  "rnx"	:	"application/vnd.rn-realplayer",
  "roff"	:	"application/x-troff",
  "rp"	:	"image/vnd.rn-realpix",
  "rpm"	:	"audio/x-pn-realaudio-plugin",
  "rt"	:	"text/vnd.rn-realtext",
  "rte"	:	"x-lml/x-gps",
  "rtf"	:	"application/rtf",
  "rtg"	:	"application/metastream",
  "rtx"	:	"text/richtext",
  "rv"	:	"video/vnd.rn-realvideo",
  "rwc"	:	"application/x-rogerwilco",
  "s3m"	:	"audio/x-mod",
  "s3z"	:	"audio/x-mod",
  "sca"	:	"application/x-supercard",
  "scd"	:	"application/x-msschedule",
  "sdf"	:	"application/e-score",
  "sea"	:	"application/x-stuffit",
  "sgm"	:	"text/x-sgml",
  "sgml"	:	"text/x-sgml",
  "sh"	:	"application/x-sh",
  "shar"	:	"application/x-shar",
  "shtml"	:	"magnus-internal/parsed-html",
  "shw"	:	"application/presentations",
  "si6"	:	"image/si6",
  "si7"	:	"image/vnd.stiwap.sis",
  "si9"	:	"image/vnd.lgtwap.sis",
  "sis"	:	"application/vnd.symbian.install",
  "sit"	:	"application/x-stuffit",
  "skd"	:	"application/x-Koan",
  "skm"	:	"application/x-Koan",
  "skp"	:	"application/x-Koan",
  "skt"	:	"application/x-Koan",
  "slc"	:	"application/x-salsa",
  "smd"	:	"audio/x-smd",
  "smi"	:	"application/smil",
  "smil"	:	"application/smil",
  "smp"	:	"application/studiom",
  "smz"	:	"audio/x-smd",
  "snd"	:	"audio/basic",
  "spc"	:	"text/x-speech",
  "spl"	:	"application/futuresplash",
  "spr"	:	"application/x-sprite",
  "sprite"	:	"application/x-sprite",
  "spt"	:	"application/x-spt",
  "src"	:	"application/x-wais-source",
  "stk"	:	"application/hyperstudio",
  "stm"	:	"audio/x-mod",
  "sv4cpio"	:	"application/x-sv4cpio",
  "sv4crc"	:	"application/x-sv4crc",
  "svf"	:	"image/vnd",
  "svg"	:	"image/svg-xml",
  "svh"	:	"image/svh",
  "svr"	:	"x-world/x-svr",
  "swf"	:	"application/x-shockwave-flash",
  "swfl"	:	"application/x-shockwave-flash",
  "t"	:	"application/x-troff",
  "tad"	:	"application/octet-stream",
  "talk"	:	"text/x-speech",
  "tar"	:	"application/x-tar",
  "taz"	:	"application/x-tar",
  "tbp"	:	"application/x-timbuktu",
  "tbt"	:	"application/x-timbuktu",
  "tcl"	:	"application/x-tcl",
  "tex"	:	"application/x-tex",
  "texi"	:	"application/x-texinfo",
  "texinfo"	:	"application/x-texinfo",
  "tgz"	:	"application/x-tar",
  "thm"	:	"application/vnd.eri.thm",
  "tif"	:	"image/tiff",
  "tiff"	:	"image/tiff",
  "tki"	:	"application/x-tkined",
  "tkined"	:	"application/x-tkined",
  "toc"	:	"application/toc",
  "toy"	:	"image/toy",
  "tr"	:	"application/x-troff",
  "trk"	:	"x-lml/x-gps",
  "trm"	:	"application/x-msterminal",
  "tsi"	:	"audio/tsplayer",
  "tsp"	:	"application/dsptype",
  "tsv"	:	"text/tab-separated-values",
  "ttf"	:	"application/octet-stream",
  "ttz"	:	"application/t-time",
  "txt"	:	"text/plain",
  "log"	:	"text/plain",
  "ult"	:	"audio/x-mod",
  "ustar"	:	"application/x-ustar",
  "uu"	:	"application/x-uuencode",
  "uue"	:	"application/x-uuencode",
  "vcd"	:	"application/x-cdlink",
  "vcf"	:	"text/x-vcard",
  "vdo"	:	"video/vdo",
  "vib"	:	"audio/vib",
  "viv"	:	"video/vivo",
  "vivo"	:	"video/vivo",
  "vmd"	:	"application/vocaltec-media-desc",
  "vmf"	:	"application/vocaltec-media-file",
  "vmi"	:	"application/x-dreamcast-vms-info",
  "vms"	:	"application/x-dreamcast-vms",
  "vox"	:	"audio/voxware",
  "vqe"	:	"audio/x-twinvq-plugin",
  "vqf"	:	"audio/x-twinvq",
  "vql"	:	"audio/x-twinvq",
  "vre"	:	"x-world/x-vream",
  "vrml"	:	"x-world/x-vrml",
  "vrt"	:	"x-world/x-vrt",
  "vrw"	:	"x-world/x-vream",
  "vts"	:	"workbook/formulaone",
  "wav"	:	"audio/x-wav",
  "wax"	:	"audio/x-ms-wax",
  "wbmp"	:	"image/vnd.wap.wbmp",
  "web"	:	"application/vnd.xara",
  "wi"	:	"image/wavelet",
  "wis"	:	"application/x-InstallShield",
  "wm"	:	"video/x-ms-wm",
  "wma"	:	"audio/x-ms-wma",
  "wmd"	:	"application/x-ms-wmd",
  "wmf"	:	"application/x-msmetafile",
  "wml"	:	"text/vnd.wap.wml",
  "wmlc"	:	"application/vnd.wap.wmlc",
  "wmls"	:	"text/vnd.wap.wmlscript",
  "wmlsc"	:	"application/vnd.wap.wmlscriptc",
  "wmlscript"	:	"text/vnd.wap.wmlscript",
  "wmv"	:	"audio/x-ms-wmv",
  "wmx"	:	"video/x-ms-wmx",
  "wmz"	:	"application/x-ms-wmz",
  "wpng"	:	"image/x-up-wpng",
  "wpt"	:	"x-lml/x-gps",
  "wri"	:	"application/x-mswrite",
  "wrl"	:	"x-world/x-vrml",
  "wrz"	:	"x-world/x-vrml",
  "ws"	:	"text/vnd.wap.wmlscript",
  "wsc"	:	"application/vnd.wap.wmlscriptc",
  "wv"	:	"video/wavelet",
  "wvx"	:	"video/x-ms-wvx",
  "wxl"	:	"application/x-wxl",
  "x-gzip"	:	"application/x-gzip",
  "xar"	:	"application/vnd.xara",
  "xbm"	:	"image/x-xbitmap",
  "xdm"	:	"application/x-xdma",
  "xdma"	:	"application/x-xdma",
  "xdw"	:	"application/vnd.fujixerox.docuworks",
  "xht"	:	"application/xhtml+xml",
  "xhtm"	:	"application/xhtml+xml",
  "xhtml"	:	"application/xhtml+xml",
  "xla"	:	"application/vnd.ms-excel",
  "xlc"	:	"application/vnd.ms-excel",
  "xll"	:	"application/x-excel",
  "xlm"	:	"application/vnd.ms-excel",
  "xls"	:	"application/vnd.ms-excel",
  "xlsx"	:	"application/vnd.ms-excel",
  "xlt"	:	"application/vnd.ms-excel",
  "xlw"	:	"application/vnd.ms-excel",
  "xm"	:	"audio/x-mod",
  "xml"	:	"text/xml",
  "xmz"	:	"audio/x-mod",
  "xpi"	:	"application/x-xpinstall",
  "xpm"	:	"image/x-xpixmap",
  "xsit"	:	"text/xml",
  "xsl"	:	"text/xml",
  "xul"	:	"text/xul",
  "xwd"	:	"image/x-xwindowdump",
  "xyz"	:	"chemical/x-pdb",
  "yz1"	:	"application/x-yz1",
  "z"	:	"application/x-compress",
  "zac"	:	"application/x-zaurus-zac",
  "zip"	:	"application/zip"
  ]
 

  /**
   * Cache for getConfLogDirMap: null until that method first completes, then the map it built.
   */
  static private Object confLogDirMap

  /**
   * build (once) the map of known log directories, keyed by code:
   * entries from the "logdirs" config, the application log directory and the web server home
   */
  static synchronized getConfLogDirMap(){
    // The built map always holds the app entry, so it is never empty and Groovy truth reliably
    // detects it; synchronized keeps concurrent first calls from building it twice.
    if(confLogDirMap){
      return confLogDirMap
    }

    // Maps each code to an entry map that holds code, path and, when one is given, pattern.
    def ret=new java.util.concurrent.ConcurrentHashMap()
    String dirs=appconfig.get("logdirs")
    if(dirs){
      // entries separated by ';', each entry is "code,path[,pattern]"
      String[] ss=dirs.split("\\s*;\\s*")
      def ele
      for(String s in ss){
        String[] parts=s.split("\\s*,\\s*")
        // Entries that lack a path, or whose path does not exist on disk, are skipped silently.
        if(parts.length<2 || !new File(parts[1]).exists()){
          continue
        }
        // Underscores in codes become hyphens, so my_logs is stored under my-logs; a later entry
        // with the same code replaces an earlier one.
        parts[0]=parts[0].replace('_','-')
        ele = [:]
        ele.code=parts[0]
        ele.path=parts[1]
        if(parts.length>2){
          ele.pattern=parts[2]
        }
        ret[parts[0]]=ele
      }
    }

    // The app entry is written after the configured entries, so a configured code named app is
    // always overwritten by it.
    def ele = [:]
    ele.code="app"
    // logFile must be set and must contain a separator; its directory becomes the path, and only
    // files ending in .log are matched.
    def filepath=splitFilePath(appconfig.get("logFile"))
    ele.path=filepath.get("path")
    ele.pattern=".*\\.log"
    ret[ele.get("code")]=ele

    // Tries webServerHome from the config, then the jetty.home system property, then
    // catalina.base, and keeps the first non-empty value.
    Closure getWebServerHome={
      String dir=appconfig.get("webServerHome")
      if(!dir){
        dir=System.getProperty("jetty.home")
        if(!dir){
          dir=System.getProperty("catalina.base")
        }
      }
      return (dir && dir.length()>0 && new File(dir).canRead())?(dir+"/"):null
    }

    // The closure returns the directory with a trailing slash only when it is readable; otherwise
    // it returns null.
    String dir=getWebServerHome()
    // No web entry is added when no readable directory is found; when one is added it has no
    // pattern and replaces any configured web entry.
    if(dir){
      ele = [:]
      ele.code="web"
      ele.path=dir
      ret[ele.get("code")]=ele
    }

    // The cache is assigned only after the map is complete, and reads go through this synchronized
    // method, so callers never see a partly built map.
    confLogDirMap=ret
    return confLogDirMap
  }

  /**
   * split a file path into its directory part ("path") and file name ("filename")
   */
  static Map splitFilePath(String pathStr){
    // Taking the later of File.separator and '/' handles both separators, for example on Windows,
    // where the separator is a backslash.
    int p=Math.max(pathStr.lastIndexOf(File.separator),pathStr.lastIndexOf("/"))
    def r=[:]
    // For example, /opt/app/logs/app.log gives path /opt/app/logs without the trailing slash and
    // filename app.log; a string with no separator makes p -1, and substring(0,-1) throws.
    r.path=pathStr.substring(0,p)
    r.filename=pathStr.substring(p+1)
    return r
  }

  /**
   * expand a numbered range, e.g. "a1b" and "a3b" give "a1b","a2b","a3b";
   * returns both strings unchanged when they do not form such a range
   */
  static List<String> expandStr(String str1,String str2){
    // split a string at its first run of digits into head, number and foot
    Closure split = { String str->
      StringBuilder sb = new StringBuilder()
      def p1 = -1,p2=-1
      int i=0
      for(;i<str.length();i++){
        // Scans to the first digit, collects that run of digits and stops at the first non-digit
        // after it; any later digits are ignored.
        char ch=str.charAt(i)
        if(ch>=('0' as char) && ch<=('9' as char)){
          sb.append(ch)
          if(p1==-1){
            p1=i
          }
        }else if (sb.size()>0){
          break
        }
      }
      if(p1==-1){
       // With no digits the map lacks num, which expandStr reads as null and treats as not a
       // range.
       return [head:str,foot:""]
      }

      int num=0
      if(sb.size()>0){
        // p2 marks where the run ends, so a12b gives head a, num 12 and foot b; a run beyond the
        // int range makes parseInt throw NumberFormatException.
        p2=i
        num=Integer.parseInt(sb.toString())
      }

      return [num:num,head:str.substring(0,p1),foot:str.substring(p2)]
    }

    // Null or empty input is returned as given, as a pair.
    if(!str1 || !str2){
      return [str1,str2]
    }

    def s1=split(str1),s2=split(str2)
    if(s1.get("num")==null || s2.get("num")==null){
      return [str1,str2]
    }

    def ret=[]
    // Both strings must share head and foot; a01b and a3b qualify and give a1b, a2b, a3b, so the
    // leading zero is lost.
    if(s1.get("head")==s2.get("head") && s1.get("foot")==s2.get("foot")){
      int endi=s2.get("num"),starti=s1.get("num")
      String head=s1.get("head"),foot=s2.get("foot")
      // If the start number exceeds the end number the loop adds nothing, so a5b and a3b fall
      // through and come back unchanged.
      for(int i=starti;i<=endi;i++){
        ret<<"${head}${i}${foot}"
      }
    }

    if(ret.isEmpty()){
      ret << str1
      ret << str2
    }

    return ret
  }
}
