/*
 * Adds CORS headers that echo the request's Origin and allow credentials, so a page from another
 * origin can send its cookie; a request without Origin passes through unchanged. A preflight,
 * meaning an OPTIONS request that carries Access-Control-Request-Method, is told which methods and
 * headers are allowed and ends here without calling the chain.
 */
package jp.ac.valrivex.eng.kagawa_lab.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lets a page on another origin call the server with its session cookie.
 * A preflight request is answered here and goes no further.
 */
public class CrossSiteFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        String origin = request.getHeader("Origin");
        if (origin != null) {
            // The Origin is echoed instead of sending *, because browsers reject a wildcard origin
            // when Allow-Credentials is true.
            response.setHeader("Access-Control-Allow-Origin", origin);
            response.setHeader("Access-Control-Allow-Credentials", "true");
            if ("OPTIONS".equals(request.getMethod())
                    && request.getHeader("Access-Control-Request-Method") != null) {
                response.setHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE");
                String headers = request.getHeader("Access-Control-Request-Headers");
                if (headers != null) {
                    // Whatever headers the page asks for are allowed, for example content-type for
                    // a JSON POST.
                    response.setHeader("Access-Control-Allow-Headers", headers);
                }
                // Skipping chain.doFilter leaves the default status 200, which the preflight test
                // expects.
                return;
            }
        }
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
