// Stand-in for the host product's executor (voyager.common), over commons-exec's.
package voyager.common.exec;

public class DefaultExecutor extends org.apache.commons.exec.DefaultExecutor {
}
