/*
 * Plugs the launcher into the module system. Its configure method takes the web application
 * context being built, adds a servlet named "shutdown" under "/shutdown" to that context's servlet
 * context, and registers a configuration class whose bean supplies the process restarter.
 */
package voyager.launcher;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

import voyager.api.module.VoyagerModule;
import voyager.common.process.ProcessRestarter;
import voyager.launcher.util.StandardProcessRestarter;

public class LauncherModule extends VoyagerModule {

  static public class ShutdownServlet extends HttpServlet
  {
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
    }
  }

  @Configuration
  public static class Config {
    /**
     * Other beans that ask for a ProcessRestarter get this StandardProcessRestarter.
     */
    @Bean
    public ProcessRestarter processRestarter() {
      return new StandardProcessRestarter();
    }
  }

  @Override public void configure( AnnotationConfigWebApplicationContext appContext ) {
    ServletContext sc = appContext.getServletContext();
    // Servlets must be added to the servlet context before it is initialised, so configure must
    // run while the context is still being set up.
    sc.addServlet("shutdown", ShutdownServlet.class).addMapping( "/shutdown" );
    appContext.register( Config.class );
  }
}
