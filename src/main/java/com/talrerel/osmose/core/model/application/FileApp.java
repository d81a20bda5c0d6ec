package com.talrerel.osmose.core.model.application;

import com.google.common.base.Optional;
import com.talrerel.osmose.core.model.enums.application.DirectoryType;
import com.talrerel.osmose.core.model.enums.application.ExternalDirectoryType;
import com.talrerel.osmose.core.model.objects.server.Document;

import java.io.IOException;

/** An interface for the file accesses. */
public interface FileApp {

  /**
   * Returns the file corresponding to this information.
   *
   * @param url Usually the URL of the file to find.
   */
  Optional<String> file(final String url);

  /**
   * Returns the directory for the given type.
   *
   * @param type type of files to search.
   */
  String directoryFor(final DirectoryType type);

  /**
   * @param url an URL or a file path.
   * @return the URL if it's an URL, or the file path if it's a file.
   */
  String filePathOrUrl(final String url);

  /** Returns the file path for the remote file without downloading it. */
  String fileNoDownload(final Document remoteFile);

  /** Deletes a file stored on device. */
  void delete(final String path);

  /** Empties whole cache folder. */
  void clearFileCache();

  /**
   * Returns the external directory for an {@link ExternalDirectoryType} type.
   *
   * @param directory the type of directory.
   * @return the directory of the type specified.
   */
  String externalDirectoryFor(final ExternalDirectoryType directory);

  String externalFileFor(final ExternalDirectoryType directory, final String fileName);

  /** Copies a file. */
  String copyFile(final String inputPath, final String inputFile);

  /** Update a file if it's remote, delete previous one and save the new one in Local. */
  Optional<String> updateUniqueFile(
      final Optional<String> oldFile, final Optional<String> remoteFile, final String remoteFolder);

  /**
   * This method and download are the only ones in this interface that declare IOException, so
   * their callers must handle or propagate it.
   */
  void writeStringToFile(final String path, final String data) throws IOException;

  String fileFor(final DirectoryType local, final String fileName);

  String file(final String baseUrl, final String urlSuffix);

  /**
   * This method and deleteIfExist take an Optional, so an absent path is passed as an empty
   * Optional rather than as null.
   */
  Optional<String> fileIfExist(final Optional<String> toDelete);

  void deleteIfExist(final Optional<String> toDelete);

  void download(final String urlString, final String newPath) throws IOException;
}
