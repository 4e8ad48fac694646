package com.solvelin.appsupport.activity.state;

/**
 * State kept by an activity of the framework; the activities here keep none of their own.
 */
public class BaseActivityState {
}
