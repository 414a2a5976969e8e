/*
 * Names the web archive plist keys the parser matches by exact constant name.
 */
package com.evnotra.qaplatform.safari;

enum KnownDataTypes {
    WebResourceMIMEType,
    WebMainResource,
    WebResourceFrameName,
    WebResourceURL,
    WebResourceData,
    WebResourceTextEncodingName,
    WebResourceResponse,
    WebSubresources
}
