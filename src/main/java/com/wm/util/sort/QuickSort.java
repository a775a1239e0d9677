package com.wm.util.sort;

public class QuickSort {
}
