package com.fenvotec.space.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenvotec.space.android.setting.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest
{
	private Intent launch()
	{
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Host.idle(1000);
		return shadowOf(welcome).getNextStartedActivity();
	}

	@Test
	public void firstRunShowsOnboarding()
	{
		assertEquals(OnboardingActivity.class.getName(), launch().getComponent().getClassName());
	}
}
