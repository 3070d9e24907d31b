-- An access enters a live window of a server scope rate limit (ServerLiveWindow.preRequest).
-- KEYS[1]: live accesses of the service: hash of rate limit key -> count
-- KEYS[2]: live accesses through this app server: hash of rate limit key -> count
-- KEYS[3]: the rate limit key, KEYS[4]: the credit score of the access
-- Every access is counted, also one over the threshold (its exit takes it off again).
-- Returns the live access count of the key in the service.
redis.call('HINCRBY', KEYS[2], KEYS[3], KEYS[4])
return redis.call('HINCRBY', KEYS[1], KEYS[3], KEYS[4])
