// Stand-in for the SDK's pay and login servers, for tests and the demo's start: starts StubServer
// when the test run starts (registered as Surefire's JUnit listener in pom.xml).
package stubs.server;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StubServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        StubServer.start();
    }
}
