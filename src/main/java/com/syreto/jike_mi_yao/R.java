package com.syreto.jike_mi_yao;

public final class R {
    private R() {
    }
}
