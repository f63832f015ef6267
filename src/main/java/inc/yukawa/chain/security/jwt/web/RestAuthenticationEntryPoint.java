/*
 * Answers any request that fails authentication with a bare 401 status, writing no body and no
 * headers of its own.
 */
package inc.yukawa.chain.security.jwt.web;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;

@Component
public class RestAuthenticationEntryPoint implements AuthenticationEntryPoint {
  @Override
  public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException ex)
      throws IOException, ServletException
  {
    // The exception is ignored, so every authentication failure looks the same to the client.
    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
  }
}
