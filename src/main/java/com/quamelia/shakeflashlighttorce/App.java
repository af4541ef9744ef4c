package com.quamelia.shakeflashlighttorce;

import androidx.multidex.MultiDexApplication;

import b.d.a.r;
import com.quamelia.shakeflashlighttorce.billing.ProductsManager;
import com.quamelia.shakeflashlighttorce.core.AppInitializer;
import com.quamelia.shakeflashlighttorce.crypto.AesEncryptor;
import com.quamelia.shakeflashlighttorce.models.AdvSettingsPurchasedEvent;
import com.quamelia.shakeflashlighttorce.models.AutoDisableTorchEvent;
import com.quamelia.shakeflashlighttorce.models.BillingFinishedEvent;
import com.quamelia.shakeflashlighttorce.models.OnActivityResultData;
import com.quamelia.shakeflashlighttorce.models.RefreshBillingEvent;
import com.quamelia.shakeflashlighttorce.remoteconfig.RemoteConfigManager;

import f.a0;

import h.a.a.d0;
import h.a.a.h0;
import h.a.a.k0.f_2;
import h.a.a.k0.w;
import h.a.a.m;
import h.a.a.q;
import h.a.a.v;

import kotlinx.coroutines.i2.e_2;

/**
 * Application entry point that owns the app-wide dependency container, which is built in onCreate
 * and exposed through a().
 */
public final class App extends MultiDexApplication implements h.a.a.n {
    /**
     * Stays null until initKodein runs in onCreate, so a() returns null if it is called before
     * then.
     */
    public m kodein;
    public static final App.Companion Companion = new App.Companion();
    /**
     * Assigned in onCreate, so getInstance returns null before the application has been created.
     */
    private static App instance = null;
    
    public App() {
        super();
    }
    
    @java.lang.Override()
    @org.jetbrains.annotations.NotNull()
    public m a() {
        return kodein;
    }
    
    public void setKodein(@org.jetbrains.annotations.NotNull()
    m kodein) {
        this.kodein = kodein;
    }
    
    /**
     * Every call builds a new module object. It binds the event channels, a ProductsManager, r and
     * AesEncryptor.
     */
    public final m.h_2 getBaseAppModule() {
        return new m.h_2("baseAppModule", false, null, builder -> {
            // Broadcast channels that carry app-wide events, each with a capacity of one
            builder.a(h0.a(new d0<e_2<OnActivityResultData>>() {}), null, null)
                    .a(new f_2<>(builder.c(), h0.a(new d0<e_2<OnActivityResultData>>() {}),
                            receiver -> kotlinx.coroutines.i2.f_2.a(1)));
            builder.a(h0.a(new d0<e_2<BillingFinishedEvent>>() {}), null, null)
                    .a(new f_2<>(builder.c(), h0.a(new d0<e_2<BillingFinishedEvent>>() {}),
                            receiver -> kotlinx.coroutines.i2.f_2.a(1)));
            builder.a(h0.a(new d0<e_2<RefreshBillingEvent>>() {}), null, null)
                    .a(new f_2<>(builder.c(), h0.a(new d0<e_2<RefreshBillingEvent>>() {}),
                            receiver -> kotlinx.coroutines.i2.f_2.a(1)));
            builder.a(h0.a(new d0<e_2<AdvSettingsPurchasedEvent>>() {}), null, null)
                    .a(new f_2<>(builder.c(), h0.a(new d0<e_2<AdvSettingsPurchasedEvent>>() {}),
                            receiver -> kotlinx.coroutines.i2.f_2.a(1)));
            builder.a(h0.a(new d0<e_2<AutoDisableTorchEvent>>() {}), null, null)
                    .a(new f_2<>(builder.c(), h0.a(new d0<e_2<AutoDisableTorchEvent>>() {}),
                            receiver -> kotlinx.coroutines.i2.f_2.a(1)));
            // A ProductsManager is constructed inside this factory on each resolution, the same
            // way the channels above are.
            builder.a(h0.a(new d0<ProductsManager>() {}), null, null)
                    .a(new f_2<>(builder.c(), h0.a(new d0<ProductsManager>() {}),
                            receiver -> new ProductsManager()));
            builder.a(h0.a(new d0<r>() {}), null, null)
                    .a(new w<>(builder.b(), builder.a(), h0.a(new d0<r>() {}), null, true,
                            receiver -> r.a(this)));
            // A new instance is created for every request
            builder.a(h0.a(new d0<AesEncryptor>() {}), null, null)
                    .a(new h.a.a.k0.n<>(builder.a(), h0.a(new d0<AesEncryptor>() {}),
                            receiver -> new AesEncryptor()));
            return a0.a;
        }, 6, null);
    }
    
    @java.lang.Override()
    public void onCreate() {
        super.onCreate();
        // The instance is set before any initializer runs, so code reached from those calls can
        // read getInstance without getting null.
        instance = this;
        AppInitializer.INSTANCE.init(this);
        // The container is built after AppInitializer, so anything that AppInitializer.init
        // reaches cannot resolve bindings through a().
        initKodein();
        initFirebase();
        initRemoteConfig();
    }
    
    private final void initFirebase() {
        b.c.c.d_2.a(this);
    }
    
    private final void initKodein() {
        // The container holds only the base module, which is imported once here.
        setKodein(m.c_2.a(m.f_3, false, builder -> {
            m.b_2.a_2.a(builder, getBaseAppModule(), false, 2, null);
            return a0.a;
        }, 1, null));
    }
    
    private final void initRemoteConfig() {
        RemoteConfigManager.INSTANCE.init();
    }
    
    @java.lang.Override()
    public v c() {
        return h.a.a.n.a_2.b(this);
    }
    
    @java.lang.Override()
    public q<?> d() {
        return h.a.a.n.a_2.a(this);
    }
    
    public static final class Companion {
        
        private Companion() {
            super();
        }
        
        @org.jetbrains.annotations.NotNull()
        public final java.lang.String decodeTag() {
            // The string is rebuilt from this fixed byte array on every call, using the charset
            // referenced on the next line.
            byte[] bytes = {99, 113, 106};
            return new String(bytes, f.n0.c_2.a);
        }
        
        @org.jetbrains.annotations.NotNull()
        private final java.lang.String decodeLabel() {
            byte[] bytes = {116, 116, 120, (byte) 90, 117, 119, 84};
            return new String(bytes, f.n0.c_2.a);
        }
        
        @org.jetbrains.annotations.NotNull()
        public final java.lang.String getLabel() {
            // This is the only public route to the label, because decodeLabel is private.
            return decodeLabel();
        }
        
        public final App getInstance() {
            return instance;
        }
    }
}
