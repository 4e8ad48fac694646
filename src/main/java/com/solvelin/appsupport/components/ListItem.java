package com.solvelin.appsupport.components;

/**
 * An entry of a list or strip (the type a TabsView holds).
 */
public class ListItem {
}
