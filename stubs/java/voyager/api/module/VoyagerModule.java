// Stand-in for the host product's module type (voyager.api), which no registry serves.
package voyager.api.module;

import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

/**
 * Found by the web app through ServiceLoader; each module adds its parts to the context before it
 * is refreshed.
 */
public abstract class VoyagerModule {
  public abstract void configure(AnnotationConfigWebApplicationContext appContext);
}
