/*
 * At web application startup, walks the /service/ resource tree recursively and registers each JSP
 * or JSPX file as a JSP endpoint with the shared restrictions handler.
 */
package resto.web;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import resto.rpc.ApiEndpoint;
import resto.rpc.RestrictionsHandler;

public class JspEndpointsCollector implements ServletContextListener {
    @Override
    public void contextInitialized(ServletContextEvent sce) {
        traversePath("/service/", sce.getServletContext());
    }

    private void traversePath(String parent, ServletContext servletContext) {
        for (String path : servletContext.getResourcePaths(parent)) {
            // Entries ending in a slash are directories and are walked in turn; other paths are
            // registered only if they end in jsp or jspx.
            if(path.endsWith("/")) {
                traversePath(path, servletContext);
            } else if(path.endsWith("jsp") || path.endsWith("jspx")) {
                ApiEndpoint endpoint = new ApiEndpoint(ApiEndpoint.ApiEndpointType.JSP, path);
                RestrictionsHandler.INSTANCE.registerEndpoint(endpoint);
            }
        }
    }
}
