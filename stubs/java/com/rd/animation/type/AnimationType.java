// Stand-in for PageIndicatorView (com.romandanylyk:pageindicatorview), not served by any registry here.
package com.rd.animation.type;

public enum AnimationType { NONE, SLIDE }
