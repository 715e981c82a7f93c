package com.jalrivio.ruskin.common.latex;

public class LaTeX {
}
