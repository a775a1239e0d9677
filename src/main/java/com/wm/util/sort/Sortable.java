package com.wm.util.sort;

public interface Sortable {
}
