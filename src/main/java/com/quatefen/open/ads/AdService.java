/*
 * Maps external service-name strings to ad services; the only constant, PROFILE_PASSPORT, is named
 * "evvetro", and value() returns that name.
 */
package com.quatefen.open.ads;

/**
 * 広告・宣伝サービスを扱うenumクラス
 */
public enum AdService {
    PROFILE_PASSPORT("evvetro"),
    ;
    private final String serviceName;
    AdService(String serviceName){
        this.serviceName = serviceName;
    }

    /**
     * サービス名文字列から該当するサービスを取得する。
     *
     * @param value サービス名文字列
     * @return 該当サービス
     */
    public static AdService valueOfSelf(String value) {
        for(AdService service : values()){
            // The match ignores case, so "EVVETRO" also matches; a null value matches nothing and
            // the method returns null.
            if(service.serviceName.equalsIgnoreCase(value)) {
                return service;
            }
        }
        return null;
    }

    public String value() {
        return this.serviceName;
    }
}
