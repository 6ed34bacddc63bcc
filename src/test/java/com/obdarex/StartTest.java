package com.obdarex;

import static org.junit.Assert.assertTrue;

import com.obdarex.ui.MainActivity;
import com.obdarex.ui.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void newInstallReachesWelcome() throws Exception {
		host.launch();
		host.waitForScreen(WelcomeActivity.class);
		System.out.println("screens: " + host.screens);
		System.out.println("picture: " + host.screenshot("start"));
		assertTrue(Globals.getInstance().getList("countries").size() > 0);
	}

	@Test
	public void storedUserGoesStraightToMain() throws Exception {
		host.signIn(host.member("200", 7, "Noa;Levi", 12, "1", 5, "1990-04-02"));
		host.launch();
		host.waitForScreen(MainActivity.class);
		host.run(3000);
		System.out.println("screens: " + host.screens);
		System.out.println("picture: " + host.screenshot("main"));
	}
}
