-- Sets KEYS[1] only when absent, expiring after ARGV[1] seconds; 1 when this call set it, else 0.
if redis.call('SET', KEYS[1], '1', 'NX', 'EX', ARGV[1]) then
  return 1
end
return 0
