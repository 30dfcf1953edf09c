// Stand-in for the Airship SDK's push message (see stubs/airship/README.md).
package com.urbanairship.push

import android.os.Bundle

/** A received push; pushBundle holds its payload. */
class PushMessage(val pushBundle: Bundle)
