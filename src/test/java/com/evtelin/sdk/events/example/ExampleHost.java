package com.evtelin.sdk.events.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Hosts ExampleApp under Robolectric. Run with `mvn -B test -Dtest=ExampleHost`; the default test
 * run doesn't match its name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleHost {
    /**
     * The three-second sleep keeps the test alive so the background sends can finish before
     * teardown.
     */
    @Test
    public void runExampleApp() throws InterruptedException {
        // ExampleApp.onCreate has run; its events go out on RxJava's io threads meanwhile.
        Thread.sleep(3000);
    }
}
