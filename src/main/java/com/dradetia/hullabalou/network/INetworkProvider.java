/*
 * Declares one void method taking a Request; FeedProvider implements it by writing its results
 * back into that same Request.
 */
package com.dradetia.hullabalou.network;

import com.dradetia.hullabalou.data.Request;

public interface INetworkProvider {
    public void processRequest(Request request);
}
