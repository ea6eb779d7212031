/*
 * Plain holder for a splash image URL and its display timings.
 */
package com.be.commotion.modules;

public class SplashScreen {
  public String url;
  public int secondBetweenDisplays;
  public int displaySeconds;
}
