-- An access leaves a live window of a server scope rate limit (ServerLiveWindow.accessExit).
-- KEYS[1]: live accesses of the service: hash of rate limit key -> count
-- KEYS[2]: live accesses through this app server: hash of rate limit key -> count
-- KEYS[3]: the rate limit key, KEYS[4]: the credit score of the access, negative
-- Returns the live access count of the key in the service left.
if redis.call('HINCRBY', KEYS[2], KEYS[3], KEYS[4]) <= 0 then
    redis.call('HDEL', KEYS[2], KEYS[3])
end
local count = redis.call('HINCRBY', KEYS[1], KEYS[3], KEYS[4])
if count <= 0 then
    redis.call('HDEL', KEYS[1], KEYS[3])
    count = 0
end
return count
