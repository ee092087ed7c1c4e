// Empty stand-in for restlet 2.x, which no registry serves here: Solr 5.5 loads this class while it opens a core.
package org.restlet;

public class Application extends Restlet {
}
