package com.selrinix.app;

import android.Manifest;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * Permissão de câmera da live.
 *
 * Chamado via `Capacitor.Plugins.CameraPermission.checkPermissions()` e `.requestPermissions()`.
 */
@CapacitorPlugin(
    name = "CameraPermission",
    permissions = @Permission(alias = "camera", strings = { Manifest.permission.CAMERA })
)
public class CameraPermissionPlugin extends Plugin {}
