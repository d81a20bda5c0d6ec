/*
 * Home slide of type HOMEPAGE that carries a name and a list of shortcuts, and registers as a
 * fileable under the homepage fileable type with its slide id.
 */
package com.talrerel.osmose.core.model.objects.server;

import com.google.common.collect.Lists;
import com.talrerel.osmose.core.model.enums.documents.FileableType;
import com.talrerel.osmose.core.model.enums.home_slides.HomeSlideType;
import com.talrerel.osmose.core.util.Pair;

import java.util.List;

public class HomePage extends HomeSlide {

  private final String name;
  private final List<HomePageShortcut> shortcuts;

  public HomePage(final long id, final long position, final String name) {
    super(id, position);
    this.name = name;
    this.shortcuts = Lists.newArrayList();
  }

  @Override
  public HomeSlideType getType() {
    return HomeSlideType.HOMEPAGE;
  }

  @Override
  public Pair<FileableType, Long> getFileableInfo() {
    return new Pair<>(FileableType.FILEABLE_TYPE_HOMEPAGE, this.id());
  }

  /**
   * Returns the live list, so shortcuts added through addShortcut or by the caller show up here in
   * insertion order.
   */
  public List<HomePageShortcut> getShortcuts() {
    return this.shortcuts;
  }

  public void addShortcut(final HomePageShortcut pShortcut) {
    this.shortcuts.add(pShortcut);
  }

  public String name() {
    return this.name;
  }
}
