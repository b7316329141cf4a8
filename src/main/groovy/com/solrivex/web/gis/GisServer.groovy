/*
 * Start of the map service: GisServer <map folder> <port>. It loads the map folder through
 * GisProcessor and serves /wmts and /wfs with embedded Jetty.
 */
package com.solrivex.web.gis

import com.chentai.errors.MyBusError
import com.solrivex.web.GUtils
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder

class GisServer {
    final GisProcessor processor = new GisProcessor()
    final Server server

    GisServer(mapDir, int port) {
        processor.init(mapDir)
        server = new Server(port)
        def context = new ServletContextHandler()
        context.addServlet(new ServletHolder(new ProcessServlet(processor.&wmtsProcess)), '/wmts')
        context.addServlet(new ServletHolder(new ProcessServlet(processor.&wfsProcess)), '/wfs')
        server.handler = context
        server.start()
    }

    static void main(String[] args) {
        new GisServer(args[0], args[1].toInteger()).server.join()
    }
}

/** hands a request to a GisProcessor method and answers its refusals as {RC, ctx} JSON */
class ProcessServlet extends HttpServlet {
    private final Closure process

    ProcessServlet(Closure process) {
        this.process = process
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) {
        try {
            process(request, response)
        } catch (MyBusError | IllegalArgumentException | IllegalStateException e) {
            response.contentType = 'application/json'
            response.characterEncoding = 'UTF-8'
            response.outputStream.write(GUtils.uiStrRet(1, e.message ?: e.toString()).getBytes('UTF-8'))
        }
    }
}
