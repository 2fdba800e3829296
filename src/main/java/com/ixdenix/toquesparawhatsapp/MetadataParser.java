package com.ixdenix.toquesparawhatsapp;

/**
 * The owner that a MetadataHolder is made for; the program holds no parsing of its own here.
 */
final class MetadataParser {
}
