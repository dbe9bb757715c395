/*
 * Declares a subclass of ShakeLocationManager that adds no members of its own.
 */
package com.misarel.happyfish.shake;

public class WifiLocationManager extends ShakeLocationManager {

}
