/*
 * Holds thirteen named category lists of BookInfo and also exposes them together as a map keyed by
 * zero-based index. It implements java.lang.Type, whose single method getTypeName has a default
 * body, so the class adds nothing for it.
 */
package com.caldevio.core.model;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CacheBookInfo extends BaseVO implements Type {
    /**
     * Fields are package-private, so classes in this package can reach them directly as well as
     * through the accessors.
     */
    List<BookInfo> category1;
    List<BookInfo> category2;
    List<BookInfo> category3;

    List<BookInfo> category4;
    List<BookInfo> category5;
    List<BookInfo> category6;

    List<BookInfo> category7;
    List<BookInfo> category8;
    List<BookInfo> category9;

    List<BookInfo> category10;
    List<BookInfo> category11;
    List<BookInfo> category12;

    List<BookInfo> category13;

    /**
     * Explicit no-argument constructor, which reflection-based creation such as Gson's can call.
     */
    public CacheBookInfo(){

    }

    /**
     * Builds a new HashMap on each call, so replacing map entries does not change the fields. The
     * lists themselves are the same objects the fields hold. A null category still gets its key
     * with a null value, so the map always has 13 entries.
     */
    public Map<Integer, List<BookInfo>> getCacheBookInfo(){
        Map<Integer, List<BookInfo>> cacheBookInfo = new HashMap<>();
        // Each key is one less than the category number: category1 is at 0, category7 at 6 and
        // category13 at 12.
        cacheBookInfo.put(0, category1);
        cacheBookInfo.put(1, category2);
        cacheBookInfo.put(2, category3);
        cacheBookInfo.put(3, category4);
        cacheBookInfo.put(4, category5);
        cacheBookInfo.put(5, category6);
        cacheBookInfo.put(6, category7);
        cacheBookInfo.put(7, category8);
        cacheBookInfo.put(8, category9);
        cacheBookInfo.put(9, category10);
        cacheBookInfo.put(10, category11);
        cacheBookInfo.put(11, category12);
        cacheBookInfo.put(12, category13);

        return cacheBookInfo;
    }

    public List<BookInfo> getCategory1() {
        return category1;
    }

    /**
     * Each setter replaces the list reference; the previous list is neither copied nor cleared,
     * and a later getCacheBookInfo call reflects the new reference.
     */
    public void setCategory1(List<BookInfo> category1) {
        this.category1 = category1;
    }

    public List<BookInfo> getCategory2() {
        return category2;
    }

    public void setCategory2(List<BookInfo> category2) {
        this.category2 = category2;
    }

    public List<BookInfo> getCategory3() {
        return category3;
    }

    public void setCategory3(List<BookInfo> category3) {
        this.category3 = category3;
    }

    public List<BookInfo> getCategory4() {
        return category4;
    }

    public void setCategory4(List<BookInfo> category4) {
        this.category4 = category4;
    }

    public List<BookInfo> getCategory5() {
        return category5;
    }

    public void setCategory5(List<BookInfo> category5) {
        this.category5 = category5;
    }

    public List<BookInfo> getCategory6() {
        return category6;
    }

    public void setCategory6(List<BookInfo> category6) {
        this.category6 = category6;
    }

    public List<BookInfo> getCategory7() {
        return category7;
    }

    public void setCategory7(List<BookInfo> category7) {
        this.category7 = category7;
    }

    public List<BookInfo> getCategory8() {
        return category8;
    }

    public void setCategory8(List<BookInfo> category8) {
        this.category8 = category8;
    }

    public List<BookInfo> getCategory9() {
        return category9;
    }

    public void setCategory9(List<BookInfo> category9) {
        this.category9 = category9;
    }

    public List<BookInfo> getCategory10() {
        return category10;
    }

    public void setCategory10(List<BookInfo> category10) {
        this.category10 = category10;
    }

    public List<BookInfo> getCategory11() {
        return category11;
    }

    public void setCategory11(List<BookInfo> category11) {
        this.category11 = category11;
    }

    public List<BookInfo> getCategory12() {
        return category12;
    }

    public void setCategory12(List<BookInfo> category12) {
        this.category12 = category12;
    }

    public List<BookInfo> getCategory13() {
        return category13;
    }

    public void setCategory13(List<BookInfo> category13) {
        this.category13 = category13;
    }
}
