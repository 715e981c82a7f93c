package com.jalrivio.ruskin.factory.product;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Product codes put into the fixed component order, as written to the instrument's part number.
 */
public class ProductFormatterTest {

    @Test
    public void msiAndSecPartsKeepTheirOwnPlace() {
        // MS and SEC codes get their own slots, while the S codes go last and keep their given
        // order.
        assertEquals("RBRcoda3-M1-F2-MS3-SEC4-OP1-S5-S6",
                ProductFormatter.format("RBRcoda3-S5-M1-MS3-SEC4-F2-S6-OP1"));
    }
}
