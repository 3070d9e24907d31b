-- Takes the live accesses of an app server (that went away) off the live windows of its service.
-- KEYS[1]: live accesses of the service: hash of rate limit key -> count
-- KEYS[2]: live accesses through the app server: hash of rate limit key -> count
-- Returns the number of rate limit keys cleaned.
local counts = redis.call('HGETALL', KEYS[2])
for i = 1, #counts, 2 do
    if redis.call('HINCRBY', KEYS[1], counts[i], -tonumber(counts[i + 1])) <= 0 then
        redis.call('HDEL', KEYS[1], counts[i])
    end
end
redis.call('DEL', KEYS[2])
return #counts / 2
