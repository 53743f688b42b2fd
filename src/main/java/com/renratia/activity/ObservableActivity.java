package com.renratia.activity;

/**
 * An activity that hands its activity results to one observer.
 */
public interface ObservableActivity {
	public void setActivityObserver(ActivityObserver observer);
}
