package com.google.android.gms.maps;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int ambientEnabled = 2130903085;
        public static final int cameraBearing = 2130903162;
        public static final int cameraMaxZoomPreference = 2130903163;
        public static final int cameraMinZoomPreference = 2130903164;
        public static final int cameraTargetLat = 2130903165;
        public static final int cameraTargetLng = 2130903166;
        public static final int cameraTilt = 2130903167;
        public static final int cameraZoom = 2130903168;
        public static final int latLngBoundsNorthEastLatitude = 2130903506;
        public static final int latLngBoundsNorthEastLongitude = 2130903507;
        public static final int latLngBoundsSouthWestLatitude = 2130903508;
        public static final int latLngBoundsSouthWestLongitude = 2130903509;
        public static final int liteMode = 2130903596;
        public static final int mapType = 2130903599;
        public static final int uiCompass = 2130903955;
        public static final int uiMapToolbar = 2130903956;
        public static final int uiRotateGestures = 2130903957;
        public static final int uiScrollGestures = 2130903958;
        public static final int uiScrollGesturesDuringRotateOrZoom = 2130903959;
        public static final int uiTiltGestures = 2130903960;
        public static final int uiZoomControls = 2130903961;
        public static final int uiZoomGestures = 2130903962;
        public static final int useViewLifecycle = 2130903965;
        public static final int zOrderOnTop = 2130903990;

        private attr() {
        }
    }

    public static final class id {
        public static final int hybrid = 2131231059;
        public static final int none = 2131231360;
        public static final int normal = 2131231361;
        public static final int satellite = 2131231414;
        public static final int terrain = 2131231523;

        private id() {
        }
    }

    public static final class styleable {
        public static final int MapAttrs_ambientEnabled = 0;
        public static final int MapAttrs_cameraBearing = 1;
        public static final int MapAttrs_cameraMaxZoomPreference = 2;
        public static final int MapAttrs_cameraMinZoomPreference = 3;
        public static final int MapAttrs_cameraTargetLat = 4;
        public static final int MapAttrs_cameraTargetLng = 5;
        public static final int MapAttrs_cameraTilt = 6;
        public static final int MapAttrs_cameraZoom = 7;
        public static final int[] MapAttrs = {R.attr.ambientEnabled, R.attr.cameraBearing, R.attr.cameraMaxZoomPreference, R.attr.cameraMinZoomPreference, R.attr.cameraTargetLat, R.attr.cameraTargetLng, R.attr.cameraTilt, R.attr.cameraZoom, R.attr.latLngBoundsNorthEastLatitude, R.attr.latLngBoundsNorthEastLongitude, R.attr.latLngBoundsSouthWestLatitude, R.attr.latLngBoundsSouthWestLongitude, R.attr.liteMode, R.attr.mapType, R.attr.uiCompass, R.attr.uiMapToolbar, R.attr.uiRotateGestures, R.attr.uiScrollGestures, R.attr.uiScrollGesturesDuringRotateOrZoom, R.attr.uiTiltGestures, R.attr.uiZoomControls, R.attr.uiZoomGestures, R.attr.useViewLifecycle, R.attr.zOrderOnTop};
        public static final int MapAttrs_latLngBoundsNorthEastLatitude = 8;
        public static final int MapAttrs_latLngBoundsNorthEastLongitude = 9;
        public static final int MapAttrs_latLngBoundsSouthWestLatitude = 10;
        public static final int MapAttrs_latLngBoundsSouthWestLongitude = 11;
        public static final int MapAttrs_liteMode = 12;
        public static final int MapAttrs_mapType = 13;
        public static final int MapAttrs_uiCompass = 14;
        public static final int MapAttrs_uiMapToolbar = 15;
        public static final int MapAttrs_uiRotateGestures = 16;
        public static final int MapAttrs_uiScrollGestures = 17;
        public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 18;
        public static final int MapAttrs_uiTiltGestures = 19;
        public static final int MapAttrs_uiZoomControls = 20;
        public static final int MapAttrs_uiZoomGestures = 21;
        public static final int MapAttrs_useViewLifecycle = 22;
        public static final int MapAttrs_zOrderOnTop = 23;

        private styleable() {
        }
    }
}
