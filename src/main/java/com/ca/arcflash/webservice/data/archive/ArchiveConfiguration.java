package com.ca.arcflash.webservice.data.archive;

/**
 * A file copy or file archive configuration; the services test only whether one is saved.
 */
public class ArchiveConfiguration {
}
