/*
 * Plain holder for one home entry: an id, a name, an ImgRes int and a CountRequest int, set by a
 * constructor or by setters and read back through getters, with no checks or side effects.
 */
package com.bellator.nr3akom.Model;

public class HomeItem {
    private int id,ImgRes,CountRequest;
    private String name;

    public HomeItem() {
    }

    public HomeItem(int id, String name, int imgRes, int countRequest) {
        this.id = id;
        this.name = name;
        ImgRes = imgRes;
        CountRequest = countRequest;
    }

    /**
     * Leaves CountRequest at its default 0, so it reads as 0 unless setCountRequest is called
     * later.
     */
    public HomeItem(int id, String name, int imgRes) {
        this.id = id;
        this.name = name;
        ImgRes = imgRes;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getImgRes() {
        return ImgRes;
    }

    public void setImgRes(int imgRes) {
        ImgRes = imgRes;
    }

    public int getCountRequest() {
        return CountRequest;
    }

    public void setCountRequest(int countRequest) {
        CountRequest = countRequest;
    }
}
