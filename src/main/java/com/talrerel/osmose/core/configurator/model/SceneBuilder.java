/*
 * Turns configurations, accessories and shades into model parts and bundles them into one
 * SceneChanges. buildScene runs six passes: configurations, accessories and shades go into a list
 * of plain Model3D parts, then the same three kinds from the other inputs go into a list of
 * ExtendedModel3D parts that also carry PARAM files and, for configurations, scale and index
 * values from parametric information. Each pass hands a converter object the loading of cached
 * files and the choice of model and anchor file. Shared build methods then set placement,
 * transforms, overrides and volume bounds, and marker settings are cached in static MarkerConfig
 * fields.
 */
package com.talrerel.osmose.core.configurator.model;

import com.badlogic.gdx.utils.Array;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.talrerel.osmose.core.cache3.DataLayerFactory;
import com.talrerel.osmose.core.loaders.DocumentLoader;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.loader.MarkerConfig;
import com.talrerel.osmose.core.loader.ModelConverter;
import com.talrerel.osmose.core.scene.changes.ModelParts;
import com.talrerel.osmose.core.scene.changes.SceneChanges;
import com.talrerel.osmose.core.files.CachedFile;
import com.talrerel.osmose.core.files.FileCache;
import com.talrerel.osmose.core.model.enums.documents.FileType;
import com.talrerel.osmose.core.model.enums.enums_3d.ModelType;
import com.talrerel.osmose.core.model.interfaces.Modifiable;
import com.talrerel.osmose.core.model.interfaces.parts.FurniturePart;
import com.talrerel.osmose.core.model.interfaces.parts.PartInstance;
import com.talrerel.osmose.core.model.objects.runtime.Configuration;
import com.talrerel.osmose.core.model.objects.runtime.InstanceState;
import com.talrerel.osmose.core.model.objects.server.Accessory;
import com.talrerel.osmose.core.model.objects.server.AssemblyLocation;
import com.talrerel.osmose.core.model.objects.server.Document;
import com.talrerel.osmose.core.model.objects.server.Shade;
import com.talrerel.osmose.core.model.objects.server.Structure;
import com.talrerel.osmose.core.model.objects.server.Zone;
import com.talrerel.osmose.core.util.ObjectUtils;
import com.talrerel.osmose.core.util.Pair;
import com.talrerel.osmose.core.util.functions.Function2;
import com.talrerel.osmose.core.geometry.FloatVector3;
import com.talrerel.osmose.core.geometry.SupportType;
import com.talrerel.osmose.visualization.gdxengine.interfaces.ExtendedModel3D;
import com.talrerel.osmose.visualization.gdxengine.interfaces.Model3D;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Builds scene changes from configurations, accessories and shades. */
public final class SceneBuilder {

    /**
     * Strategy for configurations: convertStructure creates the parts before buildConfigurations
     * applies its shared settings, and decorate runs after all of them. So only decorate can rely
     * on those settings already being applied, and its return value is what gets collected.
     */
    interface StructureConverter<T extends ModelParts> {
        T convertStructure(Structure structure);

        T decorate(T parts, Configuration configuration);
    }

    /**
     * Strategy for accessories and shades: convertPart creates the parts from the item itself, and
     * convertAccessory is applied to the fully configured parts just before they are added to the
     * result.
     */
    interface ItemConverter<T extends ModelParts> {
        T convertPart(FurniturePart part);

        T convertAccessory(T parts);
    }

    /**
     * Both result lists keep build order: configurations first, then accessories, then shades.
     * shouldResetIfNoTranslation only affects configurations, and documents are passed through to
     * SceneChanges untouched.
     */
    static SceneChanges buildScene(
            final List<Configuration> configurations,
            final Map<Configuration, List<Accessory>> accessories,
            final Map<Configuration, List<Pair<Shade, InstanceState>>> shades,
            final List<Configuration> otherConfigurations,
            final Map<Configuration, List<Accessory>> otherAccessories,
            final Map<Configuration, List<Pair<Shade, InstanceState>>> otherShades,
            final List<Document> documents,
            final boolean shouldResetIfNoTranslation) {
        // Materialize changes.
        final SceneChanges sceneChanges = new SceneChanges();
        // Entries here carry a plain Model3D; the second list below holds the ExtendedModel3D
        // variants built from the other inputs.
        final List<ModelParts<? extends Model3D<File>>> models = Lists.newArrayList();
        models.addAll(
                SceneBuilder.buildConfigurations(
                        configurations,
                        shouldResetIfNoTranslation,
                        new StructureConverter<ModelParts<? extends Model3D<File>>>() {
                            @Override
                            public ModelParts<? extends Model3D<File>> convertStructure(
                                    final Structure structure) {
                                // Only documents that pass DocumentFilter are looked up,
                                // restricted to anchor, model and texture types, and the result
                                // groups the cached files by type.
                                final Map<FileType, List<CachedFile>> files =
                                        FileCache.loadCachedFiles(
                                                DocumentFilter.INSTANCE,
                                                structure.getTypedDatas(),
                                                FileType.ANCHOR,
                                                FileType.MODEL,
                                                FileType.TEXTURE);
                                // Every cached file, textures included, goes into the related
                                // list, even though only one model file and one anchor file are
                                // picked for the Model3D itself.
                                final List<CachedFile> relatedFiles = Lists.newArrayList();
                                for (final List<CachedFile> values : files.values()) {
                                    relatedFiles.addAll(values);
                                }
                                // Structures always get the furniture model type, unlike
                                // accessories and shades, which use their own part type.
                                final Model3D<File> model3D =
                                        new Model3D<>(
                                                SceneBuilder.pickFile(files.get(FileType.MODEL)),
                                                SceneBuilder.pickFile(files.get(FileType.ANCHOR)),
                                                ModelConverter.toModel3DType(ModelType.furniture));
                                return new ModelParts<>(model3D, relatedFiles);
                            }

                            @Override
                            public ModelParts<? extends Model3D<File>> decorate(
                                    final ModelParts<? extends Model3D<File>> parts,
                                    final Configuration configuration) {
                                // Plain models take nothing from the configuration here, so no
                                // scale or index is set for them.
                                return parts;
                            }
                        }));
        // buildAccessories sorts each configuration's accessory list in place before conversion.
        models.addAll(
                SceneBuilder.buildAccessories(
                        accessories,
                        new ItemConverter<ModelParts<? extends Model3D<File>>>() {
                            @Override
                            public ModelParts<? extends Model3D<File>> convertPart(
                                    final FurniturePart part) {
                                final Map<FileType, List<CachedFile>> cachedFiles =
                                        FileCache.loadCachedFiles(
                                                DocumentFilter.INSTANCE,
                                                part.getTypedDatas(),
                                                FileType.ANCHOR,
                                                FileType.MODEL,
                                                FileType.TEXTURE);
                                final List<CachedFile> relatedFiles = Lists.newArrayList();
                                for (final List<CachedFile> values : cachedFiles.values()) {
                                    relatedFiles.addAll(values);
                                }
                                // The model type is converted from part.partType() rather than
                                // fixed to furniture.
                                final Model3D<File> model3D =
                                        new Model3D<>(
                                                SceneBuilder.pickFile(
                                                        cachedFiles.get(FileType.MODEL)),
                                                SceneBuilder.pickFile(
                                                        cachedFiles.get(FileType.ANCHOR)),
                                                ModelConverter.toModel3DType(part.partType()));
                                return new ModelParts<>(model3D, relatedFiles);
                            }

                            @Override
                            public ModelParts<? extends Model3D<File>> convertAccessory(
                                    final ModelParts<? extends Model3D<File>> parts) {
                                // Plain models need no accessory-specific step, so the configured
                                // parts are collected as they are.
                                return parts;
                            }
                        }));

        // Shades use the same conversion as accessories. The differences live in buildShades,
        // which sets tags and state flags instead of size, overrides and volume bounds.
        models.addAll(
                SceneBuilder.buildShades(
                        shades,
                        new ItemConverter<ModelParts<? extends Model3D<File>>>() {
                            @Override
                            public ModelParts<? extends Model3D<File>> convertPart(
                                    final FurniturePart part) {
                                final Map<FileType, List<CachedFile>> cachedFiles =
                                        FileCache.loadCachedFiles(
                                                DocumentFilter.INSTANCE,
                                                part.getTypedDatas(),
                                                FileType.ANCHOR,
                                                FileType.MODEL,
                                                FileType.TEXTURE);
                                final List<CachedFile> relatedFiles = Lists.newArrayList();
                                for (final List<CachedFile> cachedFilesValues :
                                        cachedFiles.values()) {
                                    relatedFiles.addAll(cachedFilesValues);
                                }
                                final Model3D<File> model3D =
                                        new Model3D<>(
                                                SceneBuilder.pickFile(
                                                        cachedFiles.get(FileType.MODEL)),
                                                SceneBuilder.pickFile(
                                                        cachedFiles.get(FileType.ANCHOR)),
                                                ModelConverter.toModel3DType(part.partType()));
                                return new ModelParts<>(model3D, relatedFiles);
                            }

                            @Override
                            public ModelParts<? extends Model3D<File>> convertAccessory(
                                    final ModelParts<? extends Model3D<File>> parts) {
                                return parts;
                            }
                        }));
        // Models that also carry parameter files.
        final List<ModelParts<? extends ExtendedModel3D<File>>> conversionResult = Lists.newArrayList();
        // Same build steps as the first configuration pass, but each converter also requests PARAM
        // files and produces ExtendedModel3D.
        conversionResult.addAll(
                SceneBuilder.buildConfigurations(
                        otherConfigurations,
                        shouldResetIfNoTranslation,
                        new SceneBuilder.StructureConverter<
                                ModelParts<? extends ExtendedModel3D<File>>>() {
                            @Override
                            public ModelParts<? extends ExtendedModel3D<File>> convertStructure(
                                    final Structure structure) {
                                final Map<FileType, List<CachedFile>> cachedFiles =
                                        FileCache.loadCachedFiles(
                                                SceneBuilder.DocumentFilter.INSTANCE,
                                                structure.getTypedDatas(),
                                                FileType.ANCHOR,
                                                FileType.MODEL,
                                                FileType.PARAM,
                                                FileType.TEXTURE);
                                // Param files land both in this related list and in the model's
                                // items set further down.
                                final List<CachedFile> allRelatedFiles = Lists.newArrayList();
                                for (final List<CachedFile> cachedFilesValues :
                                        cachedFiles.values()) {
                                    allRelatedFiles.addAll(cachedFilesValues);
                                }
                                final ExtendedModel3D<File> extendedModel3D =
                                        new ExtendedModel3D<>(
                                                SceneBuilder.pickFile(
                                                        cachedFiles.get(FileType.MODEL)),
                                                SceneBuilder.pickFile(
                                                        cachedFiles.get(FileType.ANCHOR)),
                                                ModelConverter.toModel3DType(ModelType.furniture));
                                // Parameter files are handed to the model separately.
                                final List<File> paramFiles = new ArrayList<>();
                                // The loop expects a list under PARAM; with an empty list the
                                // model still receives an empty Array.
                                for (final CachedFile paramFile :
                                        cachedFiles.get(FileType.PARAM)) {
                                    paramFiles.add(paramFile.file);
                                }
                                // Array.with wraps the files in a libGDX Array, keeping the order
                                // of the PARAM list.
                                extendedModel3D.setItems(
                                        Array.with(paramFiles.toArray(new File[paramFiles.size()])));
                                return new ModelParts<>(extendedModel3D, allRelatedFiles);
                            }

                            @Override
                            public ModelParts<? extends ExtendedModel3D<File>> decorate(
                                    final ModelParts<? extends ExtendedModel3D<File>> parts,
                                    final Configuration configuration) {
                                // Copies parametric information onto the model: depth to Z scale,
                                // height to Y scale, width to X scale and doorPanelCount to the
                                // index. For example, width 60, height 200 and depth 55 give
                                // scales X 60, Y 200 and Z 55.
                                final ExtendedModel3D<File> model3D = parts.model;
                                model3D.setScaleZ(
                                        configuration.parametricInformation().depth);
                                model3D.setIndex(
                                        configuration
                                                .parametricInformation()
                                                .doorPanelCount);
                                model3D.setScaleY(
                                        configuration
                                                .parametricInformation()
                                                .height);
                                model3D.setScaleX(
                                        configuration
                                                .parametricInformation()
                                                .width);
                                return parts;
                            }
                        }));
        // Other accessories are converted like the plain ones but with PARAM files attached, and
        // buildAccessories sorts these lists in place too.
        conversionResult.addAll(
                SceneBuilder.buildAccessories(
                        otherAccessories,
                        new ItemConverter<ModelParts<? extends ExtendedModel3D<File>>>() {

                            @Override
                            public ModelParts<? extends ExtendedModel3D<File>> convertPart(
                                    final FurniturePart part) {
                                // Same four types as the other extended converters: anchor, model,
                                // param and texture.
                                final Map<FileType, List<CachedFile>> cachedFiles =
                                        FileCache.loadCachedFiles(
                                                SceneBuilder.DocumentFilter.INSTANCE,
                                                part.getTypedDatas(),
                                                FileType.ANCHOR,
                                                FileType.MODEL,
                                                FileType.PARAM,
                                                FileType.TEXTURE);
                                final List<CachedFile> relatedFiles = Lists.newArrayList();
                                for (final List<CachedFile> values : cachedFiles.values()) {
                                    relatedFiles.addAll(values);
                                }
                                final ExtendedModel3D<File> extendedModel3D =
                                        new ExtendedModel3D<>(
                                                SceneBuilder.pickFile(
                                                        cachedFiles.get(FileType.MODEL)),
                                                SceneBuilder.pickFile(
                                                        cachedFiles.get(FileType.ANCHOR)),
                                                ModelConverter.toModel3DType(part.partType()));
                                // Parameter files are handed to the model separately.
                                final List<File> paramFiles = new ArrayList<>();
                                for (final CachedFile paramFile :
                                        cachedFiles.get(FileType.PARAM)) {
                                    paramFiles.add(paramFile.file);
                                }
                                extendedModel3D.setItems(
                                        Array.with(paramFiles.toArray(new File[paramFiles.size()])));
                                return new ModelParts<>(extendedModel3D, relatedFiles);
                            }

                            @Override
                            public ModelParts<? extends ExtendedModel3D<File>> convertAccessory(
                                    final ModelParts<? extends ExtendedModel3D<File>> parts) {
                                return parts;
                            }
                        }));
        // Other shades get the same PARAM handling, and configureInstance still applies each
        // shade's InstanceState.
        conversionResult.addAll(
                SceneBuilder.buildShades(
                        otherShades,
                        new ItemConverter<ModelParts<? extends ExtendedModel3D<File>>>() {
                            @Override
                            public ModelParts<? extends ExtendedModel3D<File>> convertPart(
                                    final FurniturePart part) {
                                final Map<FileType, List<CachedFile>> cachedFiles =
                                        FileCache.loadCachedFiles(
                                                SceneBuilder.DocumentFilter.INSTANCE,
                                                part.getTypedDatas(),
                                                FileType.ANCHOR,
                                                FileType.MODEL,
                                                FileType.PARAM,
                                                FileType.TEXTURE);
                                final List<CachedFile> relatedFiles = Lists.newArrayList();
                                for (final List<CachedFile> values : cachedFiles.values()) {
                                    relatedFiles.addAll(values);
                                }
                                final ExtendedModel3D<File> extendedModel3D =
                                        new ExtendedModel3D<>(
                                                SceneBuilder.pickFile(
                                                        cachedFiles.get(FileType.MODEL)),
                                                SceneBuilder.pickFile(
                                                        cachedFiles.get(FileType.ANCHOR)),
                                                ModelConverter.toModel3DType(part.partType()));
                                // Parameter files are handed to the model separately.
                                final List<File> paramFiles = new ArrayList<>();
                                for (final CachedFile paramFile :
                                        cachedFiles.get(FileType.PARAM)) {
                                    paramFiles.add(paramFile.file);
                                }
                                extendedModel3D.setItems(
                                        Array.with(paramFiles.toArray(new File[paramFiles.size()])));
                                return new ModelParts<>(extendedModel3D, relatedFiles);
                            }

                            @Override
                            public ModelParts<? extends ExtendedModel3D<File>> convertAccessory(
                                    final ModelParts<? extends ExtendedModel3D<File>> parts) {
                                return parts;
                            }
                        }));
        // SceneChanges receives the plain models, the extended models and the documents together
        // as one result.
        sceneChanges.set(models, conversionResult, documents);
        return sceneChanges;
    }

    // - - - - - - - - - - - - - - - - CONVERTING - - - - - - - - - - - - - - -

    private static <T extends ModelParts<? extends Model3D<File>>> List<T> buildConfigurations(
            final List<Configuration> configurations,
            final boolean shouldResetIfNoTranslation,
            final StructureConverter<T> strategy) {
        // Each configuration yields exactly one entry, in input order, and an empty list gives an
        // empty result.
        final List<T> models = Lists.newArrayList();
        for (final Configuration configuration : configurations) {
            // The transform is built from the configuration's transformations and stays non-final
            // because the check below may clear it.
            Model3D.Transform transform = ModelConverter.toModel3D(configuration.transformations());
            // The transform is set to null only when the configuration is not a room, the caller
            // asked for a reset, and the transform is both at the origin and unrotated. For
            // example, a non-room cabinet at 0,0,0 with identity rotation gets null, while a room
            // at the same spot keeps its transform, as does any configuration when the flag is
            // false.
            if (!configuration.isRoom()
                    && shouldResetIfNoTranslation
                    && transform.getPosition().isZero()
                    && transform.getRotation().isIdentity()) {
                transform = null;
            }
            // convertStructure runs first so every setting below lands on the model it created,
            // and configuration.structure() is read again for those settings.
            final T items = strategy.convertStructure(configuration.structure());
            final Structure structure = configuration.structure();
            // setDirty receives structure.isRoom() and setStartTime the configuration's
            // instanceId, whereas configureInstance uses setStartTime for an instance's own id.
            items.model.setDirty(structure.isRoom());
            items.model.setStartTime(configuration.instanceId());
            items.model.setTransform(transform);
            // Each SupportType maps to the Orientation of the same name. Any other value throws
            // IllegalArgumentException, which aborts the whole buildScene call rather than
            // skipping this configuration.
            final SupportType support = structure.support();
            final Model3D.Orientation surface;
            switch (support) {
                case floor:
                    surface = Model3D.Orientation.floor;
                    break;
                case wall:
                    surface = Model3D.Orientation.wall;
                    break;
                case ceiling:
                    surface = Model3D.Orientation.ceiling;
                    break;
                case floor_and_wall:
                    surface = Model3D.Orientation.floor_and_wall;
                    break;
                case wall_or_ceiling:
                    surface = Model3D.Orientation.wall_or_ceiling;
                    break;
                case floor_or_wall_or_ceiling:
                    surface = Model3D.Orientation.floor_or_wall_or_ceiling;
                    break;
                default:
                    throw new IllegalArgumentException("Unsuported orientation : " + support);
            }
            items.model.setOrientation(surface);
            // Priority, hidden and highlighted come from three structure flags:
            // transformationFlag, isShelf and needsShelf respectively.
            items.model.setPriority(structure.transformationFlag());
            items.model.setHidden(structure.isShelf());
            items.model.setHighlighted(structure.needsShelf());
            // Absent dimensions become 0 through Guava's Optional.or. For example, X absent, Y 0.8
            // and Z 0.6 give size 0, 0.8, 0.6.
            items.model.setSize(
                    configuration.furniture().getX().or(BigDecimal.ZERO).floatValue(),
                    configuration.furniture().getY().or(BigDecimal.ZERO).floatValue(),
                    configuration.furniture().getZ().or(BigDecimal.ZERO).floatValue());
            // The overall values go to setMinimum and the three excess values to setRotation, with
            // the same zero default for absent ones.
            items.model.setMinimum(
                    configuration.furniture().getXOverall().or(BigDecimal.ZERO).floatValue(),
                    configuration.furniture().getYOverall().or(BigDecimal.ZERO).floatValue(),
                    configuration.furniture().getZOverall().or(BigDecimal.ZERO).floatValue());
            items.model.setRotation(
                    configuration.furniture().getLeftExcess().or(BigDecimal.ZERO).floatValue(),
                    configuration.furniture().getFrontExcess().or(BigDecimal.ZERO).floatValue(),
                    configuration.furniture().getUpExcess().or(BigDecimal.ZERO).floatValue());
            // Marker settings are read once from the app controller and then cached.
            if (MarkerConfig.markerCenter == null) {
                // These static fields are shared by every configuration and every later build. If
                // settings return null, the field stays null and is asked for again on the next
                // pass.
                MarkerConfig.markerCenter = AppController.getSettings().getMarkerAnchor();
            }
            final Model3D.MarkerCenter markerCenter = MarkerConfig.markerCenter;
            if (MarkerConfig.xAxisPosition == null) {
                MarkerConfig.xAxisPosition = AppController.getSettings().getHorizontalAxisPosition();
            }
            final Model3D.AxisPosition xAxis = MarkerConfig.xAxisPosition;
            if (MarkerConfig.yAxisPosition == null) {
                MarkerConfig.yAxisPosition = AppController.getSettings().getVerticalAxisPosition();
            }
            final Model3D.AxisPosition yAxis = MarkerConfig.yAxisPosition;
            if (MarkerConfig.zAxisPosition == null) {
                MarkerConfig.zAxisPosition = AppController.getSettings().getDepthAxisPosition();
            }
            final Model3D.AxisPosition zAxis = MarkerConfig.zAxisPosition;
            if (MarkerConfig.markerOrigin == null) {
                MarkerConfig.markerOrigin = AppController.getSettings().getCameraPosition();
            }
            // All five marker values come from the cache, including markerOrigin, which is read
            // straight from its field.
            items.model.setPlacement(
                    markerCenter,
                    xAxis,
                    yAxis,
                    zAxis,
                    MarkerConfig.markerOrigin);
            final Model3D.DimensionUnit unit;
            // Only IMPERIAL and METRIC are accepted; any other measurement system throws
            // IllegalArgumentException and stops the build.
            switch (configuration.furniture().catalog().measurementSystem()) {
                case IMPERIAL:
                    unit = Model3D.DimensionUnit.IMPERIAL;
                    break;
                case METRIC:
                    unit = Model3D.DimensionUnit.METRIC;
                    break;
                default:
                    throw new IllegalArgumentException("Unsuported measurement system !");
            }
            items.model.setUnit(unit);
            // The structure supplies the override targets, while the furniture's assembly and
            // dressing ids decide whether labels and aliases are set at all.
            applyOverrides(items, configuration, configuration.structure());
            // The furniture's workspace becomes the model's minimum bounds and the offset its
            // maximum bounds.
            applyVolumeChecker(
                    items.model,
                    configuration.furniture().volumeCheckerWorkspace().workspace(),
                    configuration.furniture().volumeCheckerWorkspace().offset());
            // decorate runs last so the extended pass can add its scale and index after the shared
            // settings; the plain pass adds the parts unchanged.
            models.add(strategy.decorate(items, configuration));
        }
        return models;
    }

    /** @return the model parts of the given accessories, sorted within each configuration. */
    private static <T extends ModelParts<? extends Model3D<File>>> List<T> buildAccessories(
            final Map<Configuration, List<Accessory>> accessories, final ItemConverter<T> strategy) {
        // Entries are visited in the map's iteration order, and within each entry the accessories
        // keep the order set by the sort below.
        final List<T> models = Lists.newArrayList();
        for (final Map.Entry<Configuration, List<Accessory>> entry : accessories.entrySet()) {
            // Collections.sort reorders the caller's list itself, so after this call the accessory
            // lists in the passed map are sorted by Accessory.Comparator.
            Collections.sort(entry.getValue(), new Accessory.Comparator());
            for (final Accessory accessory : entry.getValue()) {
                // convertPart builds the model from the accessory. configureInstance then sets
                // attachment, naming and id fields with no InstanceState, so its state-dependent
                // flags stay untouched.
                final T items = strategy.convertPart(accessory);
                // The part instance supplies the container, location and ids that
                // configureInstance reads.
                final PartInstance instance = accessory.relationship();
                ModelParts<? extends Model3D<File>> config =
                        SceneBuilder.configureInstance(
                                items, instance, Optional.<InstanceState>absent(), entry.getKey());
                // configureInstance returns the same object it was given, so the bounds set on
                // items.model and the size set on config.model both change the one model.
                applyVolumeChecker(
                        items.model,
                        accessory.volumeCheckerData().dimensions(),
                        accessory.volumeCheckerData().offset());
                // Overrides read the parent configuration's ids but the accessory's own targets.
                applyOverrides(config, entry.getKey(), accessory);
                // Size comes from the accessory's x, y and z directly, with no zero default as in
                // buildConfigurations.
                config.model.setSize(
                        accessory.x().floatValue(),
                        accessory.y().floatValue(),
                        accessory.z().floatValue());
                // With no parent location, the flip and locked setters are not called, and the
                // model keeps its prior values.
                final Optional<AssemblyLocation> assemblyLocation = accessory.parentLocation();
                if (assemblyLocation.isPresent()) {
                    config.model.setFlip(
                            assemblyLocation.get().isRemovable(),
                            assemblyLocation.get().isRotatable());
                    config.model.setLocked(assemblyLocation.get().allowParentRotation());
                }
                // The accessory transform is applied only when it moves or rotates the part. A
                // zero position with identity rotation leaves the model's transform as it was,
                // unlike configurations, which may set null.
                final Model3D.Transform transform = ModelConverter.toModel3D(accessory.transformations());
                if (!transform.getPosition().isZero() || !transform.getRotation().isIdentity()) {
                    config.model.setTransform(transform);
                }
                entry.getKey();
                // The cast holds because config is the very object convertPart returned as T.
                models.add(strategy.convertAccessory((T) config));
            }
        }
        return models;
    }

    /**
     * Shades are not sorted and get no size, overrides or volume bounds. Each pair's InstanceState
     * feeds configureInstance, compatibility targets become tags, and entries follow the map's
     * iteration order.
     */
    private static <T extends ModelParts<? extends Model3D<File>>> List<T> buildShades(
            final Map<Configuration, List<Pair<Shade, InstanceState>>> shades,
            final ItemConverter<T> strategy) {
        final List<T> models = Lists.newArrayList();
        for (final Map.Entry<Configuration, List<Pair<Shade, InstanceState>>> entry :
                shades.entrySet()) {
            for (final Pair<Shade, InstanceState> shade : entry.getValue()) {
                // The Shade in first is converted as the part, and its relationship gives the
                // instance used for placement.
                final T items = strategy.convertPart(shade.first);
                final PartInstance instance = shade.first.relationship();
                ModelParts<? extends Model3D<File>> config =
                        SceneBuilder.configureInstance(
                                items,
                                instance,
                                Optional.of(shade.second),
                                entry.getKey());
                // Tags are the compatibility targets of the instance's location, converted to
                // strings.
                config.model.setTags(
                        Array.with(
                                ObjectUtils.toStringArray(
                                        instance.location().targetsForCompatibility)));
                entry.getKey();
                models.add(strategy.convertAccessory((T) config));
            }
        }
        return models;
    }

    /**
     * Sets instance fields on the model and returns the same object: attachment, parent instance
     * id, anchor name, own id and parent id, plus four flags when a state is given.
     */
    private static <T extends ModelParts<? extends Model3D<File>>> T configureInstance(
            final T items,
            final PartInstance instance,
            final Optional<InstanceState> state,
            final Configuration parentConfiguration) {
        // Parts without a container are attached at the root.
        final boolean isRooted = instance.compatibility().containerId <= 0;
        final Model3D<File> model3D = items.model;
        // A containerId of 0 or -1 counts as rooted, giving setAttached(true); a containerId of 12
        // gives false.
        model3D.setAttached(isRooted);
        // lastUpdate gets the parent configuration's instance id, startTime the instance's own id,
        // and endTime its location's parentId.
        model3D.setLastUpdate(parentConfiguration.instanceId());
        // The name is the 3D target of the first location target taken as an anchor.
        model3D.setName(
                instance.location()
                        .firstTargetAsAnchor()
                        .targetFor3D());
        model3D.setStartTime(instance.id());
        model3D.setEndTime(instance.location().parentId);
        // Only shades pass a state: visible is the inverse of isOpaque, enabled and hovered both
        // mirror isRooted, and selected follows isRotated. For accessories these four setters are
        // skipped.
        if (state.isPresent()) {
            model3D.setVisible(!state.get().isOpaque());
            model3D.setEnabled(isRooted);
            model3D.setSelected(state.get().isRotated());
            model3D.setHovered(isRooted);
        }
        return items;
    }

    /**
     * Labels and aliases are each set to null when the matching furniture id is absent, and to a
     * list, possibly empty, when it is present. So a present assembly id with no accessory targets
     * yields an empty list rather than null.
     */
    private static <T extends ModelParts<? extends Model3D<File>>> void applyOverrides(
            final T items, final Configuration configuration, final Modifiable relationship) {
        ArrayList<String> labels = null;
        final boolean labelOverride = configuration.furniture().assemblyId().isPresent();
        if (labelOverride) {
            labels = Lists.newArrayList();
            // Labels are the internal ids of the ACCESSORIES override targets, in the order they
            // are returned.
            for (final AssemblyLocation target :
                    relationship.<AssemblyLocation>overridableTargets(Modifiable.ModifiableType.ACCESSORIES)) {
                labels.add(target.internalId());
            }
        }
        items.model.setLabels(labels);
        ArrayList<String> aliases = null;
        final boolean aliasOverride = configuration.furniture().getDressingId().isPresent();
        if (aliasOverride) {
            aliases = Lists.newArrayList();
            // Aliases flatten the material ids of every SHADES zone target, so one zone with ids a
            // and b plus another with c gives a, b, c.
            for (final Zone aliasable :
                    relationship.<Zone>overridableTargets(Modifiable.ModifiableType.SHADES)) {
                aliases.addAll(aliasable.materialIds());
            }
        }
        items.model.setAliases(aliases);
    }

    /**
     * Both vectors are converted with ModelConverter.toGdxVector before they are stored on the
     * model.
     */
    private static void applyVolumeChecker(
            final Model3D<File> model, final FloatVector3 workspace, final FloatVector3 offset) {
        // Volume checker
        model.setMinBounds(ModelConverter.toGdxVector(workspace));
        model.setMaxBounds(ModelConverter.toGdxVector(offset));
    }

    /**
     * The list must not be null, since size() is called on it first. An empty list gives null and
     * a single entry gives its file whatever its date. With dates 5, 3, 3 and 7, the loop returns
     * the second entry's file, because the later tie at 3 is skipped by the less-or-equal check.
     */
    static File pickFile(final List<CachedFile> cachedFiles) {
        if (cachedFiles.size() == 0) {
            return null;
        }
        if (cachedFiles.size() == 1) {
            return cachedFiles.get(0).file;
        }
        // Several candidates: keep the first one with the lowest modifiedDate.
        CachedFile previous = null;
        for (final CachedFile current : cachedFiles) {
            if (previous != null && previous.modifiedDate <= current.modifiedDate) {
                continue;
            }
            previous = current;
        }
        if (previous == null) {
            return null;
        }
        return previous.file;
    }

    /**
     * Accepts a document when it is downloaded or when the documents loader's existsCache holds
     * true for its id; a missing cache entry or false rejects it.
     */
    private static final class DocumentFilter implements Function2<Document, Boolean> {
        /**
         * One stateless instance serves every converter in buildScene.
         */
        private static final DocumentFilter INSTANCE = new DocumentFilter();

        @Override
        public final Boolean apply(final Document input) {
            final DocumentLoader documentLoader = DataLayerFactory.documents();
            // The cache lookup only happens when isDownloaded is false, because of the
            // short-circuit or.
            return ((Document) input).isDownloaded()
                    || Objects.equals(
                            documentLoader.existsCache.getIfPresent(((Document) input).id()), true);
        }
    }
}
