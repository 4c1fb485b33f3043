package com.soltedex.dragoncity;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;

/**
 * The host's part (Robolectric uses "Test" + the application class name when that class exists):
 * SoLoader.init, which the app's Fresco.initialize calls, needs a native library folder that the
 * host lacks, so SoLoader goes into its test mode first; then the app's own onCreate runs
 * unchanged, and Fresco is set up again with Java buffers and without native code, so that images
 * decode on the JVM.
 */
public class TestDragonCityApplication extends DragonCityApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
        Fresco.shutDown();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build());
    }
}
