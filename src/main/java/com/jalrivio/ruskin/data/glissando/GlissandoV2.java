package com.jalrivio.ruskin.data.glissando;

public class GlissandoV2 {
}
