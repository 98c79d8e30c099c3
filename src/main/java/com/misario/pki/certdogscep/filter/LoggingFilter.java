/*
 * Servlet filter, run once per request for every URL, that gives the request thread a fresh
 * transaction ID before passing the request down the chain. It clears that ID afterwards, so lines
 * that KLogger writes while handling the request carry the ID.
 */
package com.misario.pki.certdogscep.filter;

import com.misario.pki.certdogscep.logging.TransThreadLocal;
import com.misario.pki.certdogscep.logging.TransactionId;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.lang.NonNull;
import org.springframework.web.filter.OncePerRequestFilter;

@WebFilter(urlPatterns = "/*")
public class LoggingFilter extends OncePerRequestFilter
{

    @Override
    protected void doFilterInternal(
            @NonNull HttpServletRequest request, @NonNull HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {

        // A null argument makes TransactionId derive the ID from System.nanoTime.
        TransThreadLocal.SetTransId(new TransactionId(null));
        // The finally block removes the ID even when a later filter throws, so a pooled thread
        // does not carry it into the next request.
        try
        {
            // Call the next filter in the chain
            filterChain.doFilter(request, response);
        }
        finally
        {
            // Remove the ThreadLocal transaction ID after the request is processed
            TransThreadLocal.Unset();
        }
    }
}
