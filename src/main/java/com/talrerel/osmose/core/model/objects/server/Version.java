/*
 * Holds these flags and URLs as public mutable fields with fixed defaults and no methods, so
 * callers read and overwrite them directly. Ten booleans start false and eight start true.
 */
package com.talrerel.osmose.core.model.objects.server;

/**
 * Offers feature flags depending on current app version (PRO/AR...).
 *
 */
public class Version {
  public boolean enableProApp = false;
  public String videoUrl = "";
  /**
   * markerUrl and displayedMarkerUrl start with the same value but are separate fields, so
   * changing one leaves the other unchanged.
   */
  public String markerUrl = "http://vendor.example/marqueur.pdf";
  public String displayedMarkerUrl = "http://vendor.example/marqueur.pdf";
  public boolean displayWip = false;
  public boolean displayProjects = false;
  public boolean enableInteractiveMenu = true;
  public boolean enableArOnRooms = true;
  public boolean enableMultimeuble = false;
  public boolean enableMultimeubleWithoutRoom = true;
  public boolean displayCart = true;
  public boolean enableUserCaptures = false;
  public boolean enablePhysics = false;
  public boolean displayPrimaryButton = true;
  public boolean displaySecondaryButton = true;
  public boolean displayWebLinkIn3d = false;
  public boolean displayPoii = true;
  public boolean displayPoic = true;
  public boolean enablePoiHiding = false;
  public boolean displayAdvancedSettings = false;
  public boolean displayMainCategories = false;
}
