/*
 * Models where a part sits and what it fits. A PartLocation (level, parent id, ordered targets) is
 * paired with a PartCompatibility (container and target ids), along with an id that is either
 * given by the caller or derived from a hash of those two. The old accessory system factories use
 * FURNITURE_LINK_ID for both compatibility ids. Equality, hashing and ordering rest on location
 * and compatibility and never on the id. PartTarget parses raw target strings into a base target
 * and an optional suffix split at an underscore.
 */
package com.talrerel.osmose.core.model.interfaces.parts;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.util.ObjectUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Relationship of a part to its location and compatibility, identified by a predefined or hash-computed id.
 */
public final class PartInstance implements Serializable, Comparable<PartInstance> {
   /**
    * Sentinel for both compatibility ids in the old accessory system. AssemblyThemeInstance also
    * reads a location parentId equal to it as meaning the part hangs directly on the
    * configuration's structure rather than on another accessory.
    */
   public static final long FURNITURE_LINK_ID = -1;

   /**
    * Keeps the given id as predefined, so later level overrides never change it.
    */
   public static PartInstance oldAccessorySystem(
         final long id, final PartLocation location) {
      return new PartInstance(
            Optional.of(id), location, new PartCompatibility(FURNITURE_LINK_ID, FURNITURE_LINK_ID));
   }

   /**
    * With no id given, the constructor derives one from the hash of the location and the (-1, -1)
    * compatibility, and overrideLocationLevelWith recomputes it.
    */
   public static PartInstance oldAccessorySystemPartial(final PartLocation location) {
      return new PartInstance(
            Optional.absent(), location, new PartCompatibility(FURNITURE_LINK_ID, FURNITURE_LINK_ID));
   }

   /**
    * An absent partInstanceId makes the id hash-derived and recomputable; a present one is kept as
    * is.
    */
   public static PartInstance from(final Optional<Long> partInstanceId,
                                   final PartLocation          location,
                                   final PartCompatibility     compatibility) {
      return new PartInstance(partInstanceId, location, compatibility);
   }

   public final long id() {
      return id;
   }

   public final PartLocation location() {
      return location;
   }

   public final PartCompatibility compatibility() {
      return compatibility;
   }

   @Override
   public final boolean equals(final Object o) {
      boolean equal = true;
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) {
         equal = false;
      }
      else {
         final PartInstance that = (PartInstance) o;
         if (!ObjectUtils.equal(location, that.location)) {
            equal = false;
         }
         else if (!ObjectUtils.equal(compatibility, that.compatibility)) {
            equal = false;
         }
      }
      return equal;
   }

   @Override
   public final int hashCode() {
      return (int) longHash();
   }

   @Override
   public final String toString() {
      return "Part instance : " + id;
   }

   /**
    * @param partInstanceId : id of this relationship
    */
   private PartInstance(final Optional<Long> partInstanceId,
                        final PartLocation        location,
                        final PartCompatibility   compatibility) {
      // location and compatibility must be assigned before the id is computed, since longHash
      // reads both.
      this.location = location;
      this.compatibility = compatibility;

      isPredefinedId = partInstanceId.isPresent();
      id = this.isPredefinedId ? partInstanceId.get() : Math.abs(longHash());
   }

   /**
    * Overrides the location level. Accessory relation id computation depends on it.
    *
    * @param newLevel : new level
    */
   public final void overrideLocationLevelWith(final long newLevel) {
      // location is the object passed at construction, so the new level is also seen by anything
      // else holding that PartLocation; only this instance's id is recomputed.
      location.level = newLevel;
      // A predefined id is left untouched even though the location now differs.
      if (!this.isPredefinedId) {
         // id must be recalculated
         id = Math.abs(longHash());
      }
   }

   private long longHash() {
      // Seeds with 0, folds in the location, then the compatibility; the result feeds both the
      // computed id and hashCode.
      return ObjectUtils.hash(ObjectUtils.hash(0L, location), compatibility);
   }

   @Override
   public final int compareTo(final PartInstance that) {
      // Orders by location first and compatibility second, the same fields equals uses.
      int result = ObjectUtils.compare(this.location, that.location);
      if (result == 0) {
         result = ObjectUtils.compare(this.compatibility, that.compatibility);
      }
      return result;
   }

   /**
    * Not final: overrideLocationLevelWith rewrites it when the id is hash-derived.
    */
   private       long              id;

   private final PartLocation      location;

   private final PartCompatibility compatibility;

   /**
    * If id is received, it is predefined and must be kept.
    */
   private final boolean isPredefinedId;

   /**
    * Where a part sits: a parent id, a mutable level and an ordered list of targets, with the
    * compatibility form and the 3D form of each target precomputed.
    */
   public static final class PartLocation implements Serializable, Comparable<PartLocation> {
      public PartLocation(final long level, final long parentId, final List<PartTarget> targets) {
         super();
         this.level = level;
         this.parentId = parentId;
         this.targets = targets;
         // The derived lists are filled once here, index for index with targets. Later changes to
         // the passed list do not reach them, and a null list throws NullPointerException.
         for (final PartTarget target : targets) {
            this.targetsForCompatibility.add(target.targetForCompatibility());
            this.targetsFor3D.add(target.targetFor3D());
         }
      }

      public final PartTarget firstTargetAsAnchor() {
         // With no targets, returns a placeholder whose targetForCompatibility and targetFor3D
         // both give null, so callers get an object rather than an exception.
         return this.targets.isEmpty() ? new PartTarget(null, null) : this.targets.get(0);
      }

      @Override
      public final boolean equals(final Object o) {
         boolean equal = false;
         if (this == o) {
            equal = true;
         }
         else if (o != null && this.getClass() == o.getClass()) {
            final PartLocation that = (PartLocation) o;
            // Compares parentId and level first and only then the full target list; the derived
            // lists need no comparison, since the constructor builds them from targets.
            if (this.parentId == that.parentId && ObjectUtils.equal(this.level, that.level)) {
               equal = ObjectUtils.equal(this.targets, that.targets);
            }
         }
         return equal;
      }

      @Override
      public final int hashCode() {
         // Mixes parentId, targets and level, the same fields equals compares.
         return ObjectUtils.hash(ObjectUtils.hash(Long.valueOf(this.parentId)
                                 .hashCode(), this.targets), this.level);
      }

      @Override
      public final int compareTo(final PartLocation that) {
         // Orders by parentId, then by the first target only (null when the list is empty), then
         // by level. Targets past the first are ignored here, while equals compares the whole
         // list.
         int result = ObjectUtils.compare(this.parentId, that.parentId);
         if (result == 0) {
            final PartTarget thisTarget;
            if (this.targets.isEmpty()) {
               thisTarget = null;
            }
            else {
               thisTarget = this.targets.get(0);
            }
            final PartTarget thatTarget;
            if (that.targets.isEmpty()) {
               thatTarget = null;
            }
            else {
               thatTarget = that.targets.get(0);
            }
            result = ObjectUtils.compare(thisTarget, thatTarget);
         }
         if (result == 0) {
            result = ObjectUtils.compare(this.level, that.level);
         }
         return result;
      }

      /**
       * Public and mutable so overrideLocationLevelWith can change it; equals, hashCode and
       * compareTo all read it.
       */
      public long                 level;
      public final long                parentId;
      public final List<PartTarget>    targets;
      public final List<String> targetsFor3D              = Lists.newArrayList();
      public final List<String> targetsForCompatibility   = Lists.newArrayList();

   }

   /**
    * Target for a part. <p/>
    * Inside object it has a target and an optionnal suffix.
    */
   public static final class PartTarget implements Serializable, Comparable<PartTarget> {
      /**
       * With the flag set, splits at the first underscore only. "A_B_C" gives target "A" and
       * suffix "B_C", "A_" and "A" give suffix null, and "_B" gives an empty target with suffix
       * "B". Without the flag, the whole string, underscores included, becomes the target. A null
       * rawTarget throws when the flag is set.
       */
      private static PartTarget from(final boolean contains3DTargetSuffixInString,
                                     final String rawTarget) {
         final PartTarget partTarget;
         if (contains3DTargetSuffixInString) {
            final String[] splittedTarget = rawTarget.split(SUFFIX, 2);
            String targetSuffix = null;
            if (splittedTarget.length > 1 && !splittedTarget[1].isEmpty()) {
               targetSuffix = splittedTarget[1];
            }
            partTarget = new PartTarget(splittedTarget[0], targetSuffix);
         }
         else {
            partTarget = new PartTarget(rawTarget, null);
         }
         return partTarget;
      }

      private static Optional<PartTarget> from(final Optional<String> target,
                                               final Optional<String> targetSuffix) {
         // An absent target yields absent whatever the suffix is; an absent suffix becomes null.
         return target.isPresent() ? Optional.of(new PartTarget(target.get(), targetSuffix.orNull())) : Optional
               .<PartTarget>absent();
      }

      public static List<PartTarget> fromAsList(
            final Optional<String> target,
            final Optional<String> targetSuffix) {
         // Returns a mutable list of zero or one target.
         final List<PartTarget> targets = Lists.newArrayList();
         final Optional<PartTarget> maybeTarget = PartTarget.from(target, targetSuffix);
         if (maybeTarget.isPresent()) {
            targets.add(maybeTarget.get());
         }
         return targets;
      }

      private static PartTarget from(final String target,
                                          final Optional<String> targetSuffix) {
         return new PartTarget(target, targetSuffix.orNull());
      }

      public static List<PartTarget> fromAsList(
            final String target,
            final Optional<String> targetSuffix) {
         // Always returns one element, even when target is null.
         return Lists.newArrayList(PartTarget.from(target, targetSuffix));
      }

      public static List<PartTarget> fromAsList(
            final boolean contains3DTargetSuffixInString, final String rawTarget) {
         return Lists.newArrayList(PartTarget.from(contains3DTargetSuffixInString, rawTarget));
      }

      public static List<PartTarget> fromAsList(
            final boolean contains3DTargetSuffixInString, final Optional<String> rawTarget) {
         // Absent input gives Collections.emptyList, which rejects additions, while present input
         // gives a mutable single-element list.
         return rawTarget.isPresent() ?
                Lists.newArrayList(PartTarget.from(contains3DTargetSuffixInString, rawTarget.get())) :
                Collections.<PartTarget>emptyList();
      }

      public static List<PartTarget> from(
            final boolean contains3DTargetSuffixInString, final List<String> rawTargets) {
         // One target per raw string, in the same order, with the list size preallocated.
         final List<PartTarget> targets = Lists.newArrayListWithExpectedSize(rawTargets.size());
         for (final String rawTarget : rawTargets) {
            targets.add(PartTarget.from(contains3DTargetSuffixInString, rawTarget));
         }
         return targets;
      }

      public static List<PartTarget> from(final List<String> rawTargets) {
         final List<PartTarget> targets = Lists.newArrayListWithExpectedSize(rawTargets.size());
         for (final String rawTarget : rawTargets) {
            // No splitting here: each raw string, underscores included, becomes a target with no
            // suffix.
            targets.add(PartTarget.from(rawTarget, Optional.<String>absent()));
         }
         return targets;
      }

      /**
       * @param target       : target
       * @param targetSuffix : target suffix
       */
      private PartTarget(final String target, final String targetSuffix) {
         super();
         this.target = target;
         this.targetSuffix = targetSuffix;
      }

      public final String targetForCompatibility() {
         // Compatibility ignores the suffix, so "A_B" and "A_C" parsed with the flag both give
         // "A".
         return this.target;
      }

      public final String targetFor3D() {
         // Rejoins with the same separator, so "A_B_C" round-trips, while "A_" parsed with the
         // flag comes back as "A".
         return this.targetSuffix == null ? this.target :
                this.target + SUFFIX + this.targetSuffix;
      }

      public final Optional<String> suffix() {
         return Optional.fromNullable(this.targetSuffix);
      }

      @Override
      public final boolean equals(final Object o) {
         boolean equal = true;
         if (this == o) {return true;}
         if (o == null || getClass() != o.getClass()) {
            equal = false;
         }
         else {
            final PartTarget that = (PartTarget) o;
            if (!ObjectUtils.equal(this.target, that.target)) {
               equal = false;
            }
            else if (!ObjectUtils.equal(this.targetSuffix, that.targetSuffix)) {
               equal = false;
            }
         }
         return equal;
      }


      @Override
      public final int hashCode() {
         return ObjectUtils.hash(ObjectUtils.hash(0, this.target), this.targetSuffix);
      }

      @Override
      public final int compareTo(final PartTarget that) {
         // Compares target then suffix, the same fields equals and hashCode use.
         int result = ObjectUtils.compareStrings(this.target, that.target);
         if (result == 0) {
            result = ObjectUtils.compareStrings(this.targetSuffix, that.targetSuffix);
         }
         return result;
      }

      /**
       * Used both as the split pattern in from, where String.split reads it as a regular
       * expression, and as the join separator in targetFor3D. A value containing regex
       * metacharacters would split differently than it joins.
       */
      private static final String SUFFIX = "_";
      final                String targetSuffix;
      final                String target;
   }

   /**
    * Pairs a container id with a target id; the constructor's receptacleId is stored as targetId.
    */
   public static final class PartCompatibility implements Serializable, Comparable<PartCompatibility> {
      public PartCompatibility(final long containerId, final long receptacleId) {
         this.containerId = containerId;
         this.targetId = receptacleId;
      }

      @Override
      public final boolean equals(final Object o) {
         boolean equal = true;
         if (this == o) {
            return true;
         }
         else if (o == null || getClass() != o.getClass()) {
            equal = false;
         }
         else {
            PartCompatibility that = (PartCompatibility) o;
            if (this.containerId != that.containerId) {
               equal = false;
            }
            else if (this.targetId != that.targetId) {
               equal = false;
            }
         }
         return equal;
      }

      @Override
      public final int hashCode() {
         int result = Long.valueOf(this.containerId).hashCode();
         // Only the low 32 bits of targetId enter the hash. For (-1, -1),
         // Long.valueOf(-1).hashCode() is 0, so the result is 31 * 0 + (-1) = -1.
         result = 31 * result + (int) this.targetId;
         return result;
      }

      @Override
      public final int compareTo(final PartCompatibility that) {
         int result = ObjectUtils.compare(this.containerId, that.containerId);
         if (result == 0) {
            result = ObjectUtils.compare(this.targetId, that.targetId);
         }
         return result;
      }

      public final long containerId;

      /**
       * AssemblyThemeInstance uses it both as the key into the parent's accessory targets and as
       * the link id for the applied theme item.
       */
      public final long targetId;
   }
}
