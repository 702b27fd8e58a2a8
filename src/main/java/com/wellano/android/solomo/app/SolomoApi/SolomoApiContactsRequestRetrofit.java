/*
 * Extends the base request and keeps one separate base-request instance; nothing more.
 */
package com.wellano.android.solomo.app.SolomoApi;

public class SolomoApiContactsRequestRetrofit extends SolomoApiBaseRequest {

    SolomoApiBaseRequest mTestThing = new SolomoApiBaseRequest() ;
    public SolomoApiContactsRequestRetrofit() {}

}
