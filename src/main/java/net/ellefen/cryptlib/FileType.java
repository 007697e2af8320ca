/*
 * Kinds of location that FileHelper.getFile can resolve a user path to.
 */
package net.ellefen.cryptlib;

enum FileType {CryptFile, CryptThumb, TmpFile, TmpThumb, External};
