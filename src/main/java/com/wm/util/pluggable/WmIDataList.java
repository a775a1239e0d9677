package com.wm.util.pluggable;

public class WmIDataList {
}
