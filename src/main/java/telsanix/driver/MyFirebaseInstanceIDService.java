package telsanix.driver;

import unnamed.InstanceIdService;

/**
 * Declares no members; all of its behaviour comes from InstanceIdService.
 */
public class MyFirebaseInstanceIDService extends InstanceIdService {
}
