package com.selrinix.app;

import android.Manifest;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * Permissão de microfone da live.
 *
 * Chamado via `Capacitor.Plugins.MicPermission.checkPermissions()` e `.requestPermissions()`.
 */
@CapacitorPlugin(
    name = "MicPermission",
    permissions = @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
)
public class MicPermissionPlugin extends Plugin {}
