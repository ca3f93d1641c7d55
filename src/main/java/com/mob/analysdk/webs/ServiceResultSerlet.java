package com.mob.analysdk.webs;

public interface ServiceResultSerlet {

    public void callNormal();

    public void callCircle();

    public void onceReturn();

}
