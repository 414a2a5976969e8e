/*
 * Holds an archive's images, HTML contents and stylesheets in package-visible lists that start
 * empty and are filled by other code in the package. Only the first content counts: the getters
 * return its fields, or null when the list is empty.
 */
package com.evnotra.qaplatform.safari;

import java.util.ArrayList;

/**
 * Web arch storage for internal usage
 */
public class SafariWebArchStorage {

    ArrayList<SafariWebArchImage> mImagesList;
    ArrayList<SafariWebArchContent> mContentList;
    ArrayList<SafariWebArchCss> mCssList;

    public SafariWebArchStorage() {
        mImagesList = new ArrayList<SafariWebArchImage>();
        mContentList = new ArrayList<SafariWebArchContent>();
        mCssList = new ArrayList<SafariWebArchCss>();
    }

    public String getHtmlContent(){
        return mContentList.size()>0?mContentList.get(0).mContent:null;
    }

    public String getHtmlMimeType(){
        return mContentList.size()>0?mContentList.get(0).mMimeType:null;
    }

    public String getHtmlEncoding(){
        return mContentList.size()>0?mContentList.get(0).mEncoding:null;
    }

    /**
     * Changes the first content in place; with no content, the call does nothing.
     */
    public void setHtmlContent(String html){
        if(mContentList.size()>0){
            mContentList.get(0).mContent=html;
        }
    }
}
