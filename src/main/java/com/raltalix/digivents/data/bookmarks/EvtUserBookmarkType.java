/*
 * The kinds of item a user can bookmark, stored by name.
 */
package com.raltalix.digivents.data.bookmarks;

/** What a bookmark points at; the name is the type's text in the local journal. */
public enum EvtUserBookmarkType {
    Oggetto,
    Repository,
    ViewProfile
}
