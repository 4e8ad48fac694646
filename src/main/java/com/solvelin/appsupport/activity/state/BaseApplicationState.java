package com.solvelin.appsupport.activity.state;

/**
 * State kept by the application; the app here keeps none of its own.
 */
public class BaseApplicationState {
}
