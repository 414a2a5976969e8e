/*
 * Callbacks for opening a keyword's details or a content item's figures.
 */
package com.evnotra.qaplatform.interfaces;

public interface ILinksClickable {

    void openKeywordsDetailActivity(long id);

    void openFiguresActivity(long contentId, String baseName);
}
