/*
 * LineLayer with no additions, drawing lines with the default paints only.
 */
package com.taldaro.viewer.ui.link;

public class PlainLineLayer extends LineLayer {

}
