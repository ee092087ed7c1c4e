package voyager.launcher;

import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

import voyager.api.module.VoyagerModule;

/**
 * A module whose configure throws when -Dtest.module.fail=true, as a broken module would.
 */
public class FailingModule extends VoyagerModule {
  @Override
  public void configure(AnnotationConfigWebApplicationContext appContext) {
    if (Boolean.getBoolean("test.module.fail")) {
      throw new IllegalStateException("test module failed");
    }
  }
}
