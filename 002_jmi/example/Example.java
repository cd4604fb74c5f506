import com.mathworks.jmi.CompletionObserver;
import com.mathworks.jmi.Matlab;

/**
 * A short jmi example, run as a Java program under the host: a synchronous eval and feval (the current folder), an
 * asynchronous eval with an observer, and an mtFeval once the host is ready.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Matlab matlab = new Matlab();

        System.out.println("eval returned: " + matlab.eval("x = 2 + 3"));
        // A synchronous feval sends NO_OUTPUT, so it shows nothing and hands back the value.
        System.out.println("feval returned: " + matlab.feval("cd", null));

        matlab.eval("y = x * 2", new CompletionObserver() {
            public void completed(int status, Object result) {
                System.out.println("async eval, status " + status + ": " + result);
            }
        });

        Matlab.whenMatlabReady(new Runnable() {
            public void run() {
                try {
                    Matlab.mtFevalConsoleOutput("disp", new Object[] {"hello from mtFeval"}, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
