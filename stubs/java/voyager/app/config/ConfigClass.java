// Stand-in for the host product's web app (voyager.app), the host of LauncherModule, which no registry serves.
package voyager.app.config;

import java.io.IOException;
import java.util.ServiceLoader;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import voyager.api.event.VoyagerEvents;
import voyager.api.module.VoyagerModule;
import voyager.common.StartupError;
import voyager.common.VoyagerCommon;
import voyager.common.process.ProcessRestarter;

/**
 * The web app's Spring configuration, and the initializer (see web.xml) that lets every
 * VoyagerModule found by ServiceLoader configure the context.
 */
@Configuration
public class ConfigClass implements ApplicationContextInitializer<AnnotationConfigWebApplicationContext> {

  @Override
  public void initialize(AnnotationConfigWebApplicationContext appContext) {
    for (VoyagerModule module : ServiceLoader.load(VoyagerModule.class)) {
      try {
        module.configure(appContext);
      }
      catch (Exception ex) {
        VoyagerEvents.get().bus("core").post(new StartupError("Unable to configure " + module.getClass().getName(), ex));
      }
    }
    appContext.getServletContext().addFilter("voyager", new VoyagerFilter()).addMappingForUrlPatterns(null, false, "/*");
  }

  /**
   * Answers ?VOYAGERINFO with the version, and POST manage/restart through the ProcessRestarter bean.
   */
  static class VoyagerFilter implements Filter {
    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
      HttpServletRequest req = (HttpServletRequest) request;
      HttpServletResponse rsp = (HttpServletResponse) response;
      if ("VOYAGERINFO".equals(req.getQueryString())) {
        rsp.setContentType("application/json");
        rsp.getWriter().write(new JSONObject().put("version", VoyagerCommon.getInstance().version).toString());
      }
      else if ("POST".equals(req.getMethod()) && "/manage/restart".equals(req.getServletPath())) {
        String reason = req.getParameter("reason");
        WebApplicationContextUtils.getRequiredWebApplicationContext(req.getServletContext())
            .getBean(ProcessRestarter.class).restart(reason == null ? "manage/restart" : reason);
        rsp.getWriter().write("restarting");
      }
      else {
        chain.doFilter(request, response);
      }
    }

    @Override
    public void destroy() {
    }
  }
}
