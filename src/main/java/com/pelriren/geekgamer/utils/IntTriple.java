/*
 * Plain mutable holder for three public int values, with no behavior of its own.
 */
package com.pelriren.geekgamer.utils;

/**
 * 三元组
 */
public class IntTriple {

    public int firstValue;
    public int secondValue;
    public int thirdValue;

}
