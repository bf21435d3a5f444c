/*
 * Declares an empty marker interface that PermissionRequest accepts as its requester.
 */
package papyrus.core.iface

interface IPermissionRequester
